/*
 * Wraps a JSONObject so it can pass through an Android Parcel as its JSON text and be rebuilt on
 * the other side. writeToParcel writes exactly one string, and the CREATOR reads it back; if
 * reading or parsing throws, the result is a wrapper holding null rather than an error. Static
 * helpers wrap a single object or each element of a JSONArray.
 */
package tw.com.valnevel.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParcelable implements Parcelable {

    JSONObject mJSONObject;

    public JSONParcelable(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mJSONObject != null) {
            dest.writeString(mJSONObject.toString());
        } else {
            // Keep the parcel layout symmetric with createFromParcel, which always reads one string
            dest.writeString(null);
        }
    }

    public static final Parcelable.Creator<JSONParcelable> CREATOR = new Parcelable.Creator<JSONParcelable>() {
        @Override
        public JSONParcelable createFromParcel(Parcel source) {
            JSONParcelable jsonParcelable = null;

            try {
                // Parsing the one string written by writeToParcel re-creates a new, equal
                // JSONObject rather than the sender's instance.
                JSONObject jsonObject = new JSONObject(source.readString());
                jsonParcelable = new JSONParcelable(jsonObject);
            } catch (Exception e) {
                jsonParcelable = new JSONParcelable(null);
            }

            return jsonParcelable;
        }

        @Override
        public JSONParcelable[] newArray(int size) {
            return new JSONParcelable[size];
        }
    };

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public void setJSONObject(JSONObject jsonObject) {
        this.mJSONObject = jsonObject;
    }

    public static JSONParcelable toJSONParcelable(JSONObject jsonObject) {
        return new JSONParcelable(jsonObject);
    }

    /**
     * An empty array gives an empty list, while null input gives null. If any element is not a
     * JSONObject, the partial list is dropped and null is returned, so [{"a":1}, 2] yields null.
     */
    public static List<JSONParcelable> toJSONParcelableList(JSONArray jsonArray) {
        List<JSONParcelable> jsonParcelableList = null;

        if (jsonArray != null) {
            try {
                jsonParcelableList = new ArrayList<>();

                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    jsonParcelableList.add(new JSONParcelable(jsonObject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                jsonParcelableList = null;
            }
        }

        return jsonParcelableList;
    }

    @Override
    public String toString() {
        // Returns a real null, not the text "null", when nothing is wrapped.
        return mJSONObject != null ? mJSONObject.toString() : null;
    }
}
