package com.prileren.polnav6;

// The navigation app's service, which MainActivity binds to ask navigation to exit.
interface IPolnavELService {
    int exitNavi();
}
