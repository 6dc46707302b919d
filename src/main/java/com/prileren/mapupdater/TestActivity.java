/*
 * Offers a test screen whose buttons set storage up for map-update scenarios or open other
 * screens. Each scenario button passes its case name to MakeTestCase. MakeTestCase deletes this
 * device's key files under the AVN and external SD Polnav folders, along with the key directory at
 * the SD root. It then copies that case's AVN, SD and optional key folders into place from
 * mapupdater/Polnav6_Test_Case under the SD root. The remaining buttons write a test log line, or
 * open LayoutActivity or HttpActivity.
 */
package com.prileren.mapupdater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TestActivity extends AppCompatActivity {
    private String TAG = "TestActivity";
    /**
     * One MyFile helper, reused by MakeTestCase for every delete, copy and existence check.
     */
    private MyFile m_file = new MyFile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        InitComponents();
    }

    /**
     * Each scenario name must match a folder under mapupdater/Polnav6_Test_Case on the external SD
     * root, because MakeTestCase builds its source paths from it.
     */
    private void InitComponents() {
        Button diffModelBtn = findViewById(R.id.button_Test_DiffModel);
        diffModelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "DiffModel");
            }
        });

        Button diffMapWithAvnKeyBtn = findViewById(R.id.button_Test_DiffMapWithAvnKey);
        diffMapWithAvnKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "DiffMapWithAvnKey");
            }
        });

        Button diffMapWithExtSdKeyBtn = findViewById(R.id.button_Test_DiffMapWithExtSdKey);
        diffMapWithExtSdKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "DiffMapWithExtSdKey");
            }
        });

        Button diffMapNoKeyBtn = findViewById(R.id.button_Test_DiffMapNoKey);
        diffMapNoKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "DiffMapNoKey");
            }
        });

        Button sameMapNoKeyBtn = findViewById(R.id.button_Test_SameMapNoKey);
        sameMapNoKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "SameMapNoKey");
            }
        });

        Button sameMapWithExtSdKeyBtn = findViewById(R.id.button_Test_SameMapWithExtSdKey);
        sameMapWithExtSdKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "SameMapWithExtSdKey");
            }
        });

        Button sameMapWithAvnKeyBtn = findViewById(R.id.button_Test_SameMapWithAvnKey);
        sameMapWithAvnKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MakeTestCase(v, "SameMapWithAvnKey");
            }
        });

        Button myTestBtn = findViewById(R.id.button_Test_MyTest);
        myTestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TestActivity.this, LayoutActivity.class);
                startActivity(intent);
                Log.v(TAG, "onClick(" + "MY TEST" + ")");
            }
        });

        Button writeExtBtn = findViewById(R.id.button_Test_WriteExt);
        writeExtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WriteLog result is written into the title view, so the outcome shows without
                // reading the log.
                Boolean ans = MyUtility.getInstance().WriteLog("(test) write someting .");
                Log.v(TAG, "write someting to extsd/usb");
                TextView tv = findViewById(R.id.tv_Test_Title);
                tv.setText("wrote ext = " + ans);
            }
        });

        Button httpBtn = findViewById(R.id.button_Test_HTTP);
        httpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs a marker line before opening HttpActivity; the WriteLog result is not used
                // here.
                MyUtility.getInstance().WriteLog("(test) HTTP .");
                Log.v(TAG, "HTTP Test");
                TextView tv = findViewById(R.id.tv_Test_Title);
                tv.setText("HTTP Test");
                Intent intent = new Intent(TestActivity.this, HttpActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Puts storage into a known scenario. Old keys are removed first so none left from a previous
     * case survive, then the case's files are copied in. For example, "SameMapNoKey" copies from
     * <SD root>/mapupdater/Polnav6_Test_Case/SameMapNoKey/AVN/Polnav6 and /SD/Polnav6. Each result
     * is only logged, so a failed step does not stop the later ones.
     */
    private void MakeTestCase(View v, String testCase) {
        String key;
        Boolean ans;

        Log.v(TAG, "test case=" + testCase);

        // delete key under avn polnav
        key = MyUtility.getInstance().GetAvnPolnavFolder() + "/Map/" +MyUtility.getInstance().GetDeviceId() + ".key";
        ans = m_file.DeleteFile(key);
        Log.v(TAG, "del " + key + " ==> " + ans);

        // delete key under extsd polnav
        key = MyUtility.getInstance().GetExtSdPolnavFolder() + "/Map/" +MyUtility.getInstance().GetDeviceId() + ".key";
        ans = m_file.DeleteFile(key);
        Log.v(TAG, "del " + key + " ==> " + ans);

        // delete key direcoty
        key = MyUtility.getInstance().GetExtSdRoot() + "/key";
        ans = m_file.DeleteDirectory(key);
        Log.v(TAG, "del " + key + " ==> " + ans);

        // copy data to avn polnav folder
        ans = m_file.CopyFolder(
                MyUtility.getInstance().GetExtSdRoot() + "/mapupdater/Polnav6_Test_Case/" + testCase + "/AVN/Polnav6",
                MyUtility.getInstance().GetAvnPolnavFolder());
        Log.v(TAG, "copy to extsd ==> " + ans);

        // copy data to extsd polnav folder
        ans = m_file.CopyFolder(
                MyUtility.getInstance().GetExtSdRoot() + "/mapupdater/Polnav6_Test_Case/" + testCase + "/SD/Polnav6",
                MyUtility.getInstance().GetExtSdPolnavFolder());
        Log.v(TAG, "copy to sdcard ==> " + ans);

        // copy data to extsd key folder
        key = MyUtility.getInstance().GetExtSdRoot() + "/mapupdater/Polnav6_Test_Case/" + testCase + "/SD/key";
        // The key folder is optional per case; in cases without one, the SD-root key directory
        // stays absent after the delete above.
        if (m_file.DirectoryExists(key)) {
            m_file.CopyFolder(key,MyUtility.getInstance().GetExtSdRoot() + "/key");
        }

        // The toast appears whatever the step results were; the log holds each step's outcome.
        Toast.makeText(this, "make test case: " + testCase, Toast.LENGTH_LONG).show();
    }

}
