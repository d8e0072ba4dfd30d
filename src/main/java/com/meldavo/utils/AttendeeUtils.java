/*
 * Applies a profile JSON object to an Attendee. It makes sure the profile image file exists under
 * the app's external event-assets storage, then reads first name, last name and headline from the
 * JSON. It downloads the image found at the JSON's URL into that file and starts an
 * AttendeeDetailsUpdateTask with the attendee and the file. Each field reader tries a plain key
 * and then a localized key. Parse errors are swallowed, so missing data leaves the attendee's
 * fields as they were. The image download runs on the calling thread.
 */
package com.meldavo.utils;

import android.content.Context;

import com.meldavo.MultiEventsApplication;
import com.meldavo.nativenetworking.communication.AttendeeDetailsUpdateTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeUtils {

  /**
   * Nothing is started when context is null.
   */
  public static void updateAttendeeFromJsonObject(Context context,
                                                  Attendee attendee,
                                                  JSONObject jsonObject) {

    File file = createProfileImageFile();
    Attendee attendeeUpdated = getModifiedAttendee(attendee, jsonObject, file);
    if (attendeeUpdated != null && context != null) {

      // The flag after the null argument is true only if the file still exists and holds bytes. A
      // missing URL or a failed download deletes the file, and File.length() then reports 0.
      AttendeeDetailsUpdateTask task =
          new AttendeeDetailsUpdateTask(
              context.getApplicationContext(),
              attendeeUpdated,
              file,
              null,
              file != null && file.length() > 0,
              false);
      task.execute();

    }
  }

  /**
   * Mutates and returns the same attendee object. A field is set only when its parsed value is
   * non-empty, so blanks never overwrite stored values. With a null JSON or a null file nothing is
   * parsed, and the attendee comes back unchanged.
   */
  private static Attendee getModifiedAttendee(Attendee attendee,
                                              JSONObject jsonObject,
                                              File profileImage) {

    String firstName = null;
    String lastName = null;
    String aboutMe = null;

    if (jsonObject != null && profileImage != null) {
      try {
        firstName = getFirstName(jsonObject);
        lastName = getLastName(jsonObject);
        aboutMe = getAboutMe(jsonObject);

        String url = getProfileImageUrl(jsonObject);
        if (url != null) {
          // Opens a blocking network connection on the calling thread. The nested finally blocks
          // close both streams even when copying throws.
          InputStream is = new URL(url).openStream();
          try {
            OutputStream os = new FileOutputStream(profileImage);
            try {
              copyStreamOrThrow(is, os);
            } finally {
              os.close();
            }
          } finally {
            is.close();
          }
        } else {
          profileImage.delete();
        }

      } catch (Exception e){
        // The names are read before the download, so a failed download still applies them. Only
        // the partly written image file is dropped.
        e.printStackTrace();
        profileImage.delete();
      }
    }

    if (firstName != null &&  firstName.length() > 0) {
      attendee.setFirstName(firstName);
    }

    if (lastName != null && lastName.length() > 0) {
      attendee.setLastName(lastName);
    }

    if (aboutMe != null && aboutMe.length() > 0) {
      attendee.setAboutMe(aboutMe);
    }

    return  attendee;
  }

  /**
   * Unlike CopyStream, this passes read and write errors to the caller, which then deletes the
   * partial file. It closes neither stream.
   */
  private static void copyStreamOrThrow(InputStream is, OutputStream os) throws IOException {
    byte[] bytes = new byte[1024];
    int count;
    while ((count = is.read(bytes)) != -1) {
      os.write(bytes, 0, count);
    }
  }

  /**
   * Copies until end of stream and stops quietly on any exception, so the caller gets no signal of
   * a truncated copy. Neither stream is closed here.
   */
  public static void CopyStream(InputStream is, OutputStream os)
  {
    try {
      final int buffer_size=1024;
      byte[] bytes=new byte[buffer_size];
      for(;;)
      {
        int count=is.read(bytes, 0, buffer_size);
        if(count==-1)
          return;
        os.write(bytes, 0, count);
      }
    } catch(Exception e){}
  }

  /**
   * Creates the assets directory if needed and returns the fixed edit-profile image file, creating
   * it empty when absent. An existing file is reused and later overwritten. The result stays null
   * only if an exception occurs before the File is built.
   */
  private static File createProfileImageFile() {

    File file = null;
    try {
      new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath() + "/").mkdirs();
      file = new File(
          MultiEventsApplication.getInstance().
              getExternalEventAssetsStoragePath(), EditProfileFragment.EDIT_PROFILE_IMAGE_FILENAME);
      if (!file.exists()) {
        file.createNewFile();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return file;
  }

  /**
   * optString returns an empty string for a missing key, so the localized key is tried whenever
   * first_name is absent or empty. getLastName and getAboutMe use the same two-key fallback.
   */
  private static String getFirstName(JSONObject obj){
    String res = null;
    try {

      res =  obj.optString("first_name");

      if (res == null || res.length() < 1) {
        res = obj.optString("localizedFirstName");
      }

    } catch (Exception e){ }

    return res;
  }

  private static String getLastName(JSONObject obj){
    String res = null;
    try {
      res =  obj.optString("last_name");
      if (res == null || res.length() < 1) {
        res = obj.optString("localizedLastName");
      }
    } catch (Exception e){ }

    return res;
  }

  private static String getAboutMe(JSONObject obj){
    String res = null;
    try {
      res =  obj.optString("headline");
      if (res == null || res.length() < 1) {
        res = obj.optString("localizedHeadline");
      }
    } catch (Exception e){ }

    return res;
  }

  // Reads the image URL either from "picture.data.url" or, if absent,
  // from the 400x400 entry of "profilePicture.displayImage~.elements".
  private static String getProfileImageUrl(JSONObject jsonObject){
    String res = null;
    try {
      // If both "picture" and "profilePicture" are missing, the chained call throws and the caught
      // exception leaves null. Only the first identifier of each element is checked, and with no
      // 400_400 match the result is null.
      if (jsonObject.optJSONObject("picture") == null) {
        JSONObject imageObject = jsonObject.optJSONObject("profilePicture")
            .getJSONObject("displayImage~");
        final JSONArray arr = imageObject.optJSONArray("elements");
        for (int i = 0; i < arr.length(); i++) {
          String url = arr.getJSONObject(i).getJSONArray("identifiers").getJSONObject(0)
              .getString("identifier");
          if (url.contains("400_400")) {
            res = url;
            break;
          }
        }
      } else {
        JSONObject jsonObjectPicture = jsonObject.optJSONObject("picture");
        if (jsonObjectPicture != null) {
          JSONObject jsonObjectData = jsonObjectPicture.optJSONObject("data");
          if (jsonObjectData != null) {
            res = jsonObjectData.optString("url");
          }
        }
      }
    } catch (Exception e){ }

    return res;
  }
}
