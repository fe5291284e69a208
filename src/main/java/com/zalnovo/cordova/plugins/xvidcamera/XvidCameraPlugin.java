/*
 * Shows a full-screen video recorder over a Cordova web view and sends the recorded file back to
 * JavaScript. The "show" action inflates a layout as the web view's custom view and locks
 * portrait. It then places a CameraFragment in that layout, binds the on-screen buttons and keeps
 * the JavaScript callback open. Fragment listeners drive the record button, camera switcher and
 * size and duration labels, and a record click asks the fragment to capture into a public Movies
 * folder. When a video is saved, the file is media-scanned and tagged with the latitude and
 * longitude passed to "show", its path is returned, and the view is hidden.
 */
package com.zalnovo.cordova.plugins.xvidcamera;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnovo.cordova.plugins.xvidcamera.configuration.Configuration;
import com.zalnovo.cordova.plugins.xvidcamera.internal.utils.Utils;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentControlsAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentResultAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentStateAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentVideoRecordTextAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.widgets.CameraSettingsView;
import com.zalnovo.cordova.plugins.xvidcamera.widgets.CameraSwitchView;
import com.zalnovo.cordova.plugins.xvidcamera.widgets.ExitView;
import com.zalnovo.cordova.plugins.xvidcamera.widgets.RecordButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XvidCameraPlugin extends CordovaPlugin {
  private static final String TAG = "XvidCamera";
  public static final String FRAGMENT_TAG = "camera";
  private static final int REQUEST_PREVIEW_CODE = 1001;
  private static final int REQUEST_CAMERA_PERMISSIONS = 931;
  /**
   * These are static, so every instance of the plugin shares the activity, context, resource ids,
   * fragment and location set by the latest initialize or show.
   */
  private static Activity activity;
  /**
   * Resolved once in initialize by resource name and type, so the layout inflated in show must
   * hold views with these names for bindControls and the fragment replace to find them.
   */
  private static int id_record_button, id_content, id_settings_view, id_exit_button, id_front_back_camera_switcher, id_record_size_mb_text, id_record_duration_text;
  private static CameraFragment cameraFragment;
  /**
   * Replaced on every execute call; the show path keeps it open, and the record and close paths
   * complete it.
   */
  public CallbackContext callbackContext;
  private static Context context;
  /**
   * Empty until a show call supplies them; they are written into the MediaStore row of each
   * scanned video.
   */
  private static String latitude, longitude;
  private static String packageName;
  RecordButton recordButton;
  CameraSwitchView cameraSwitchView;
  ExitView exitView;
  CameraSettingsView settingsView;
  TextView recordSizeText;
  TextView recordDurationText;
  private CordovaWebView webView;

  /**
   * System UI visibility flags captured when the camera view is shown and put back by
   * hideCameraView.
   */
  private int originalUIOptions = 0;

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    this.webView = webView;
    activity = cordova.getActivity();
    context = activity.getApplicationContext();
    packageName = activity.getPackageName();
    latitude = "";
    longitude = "";
    Log.d(TAG, "Initializing XvidCameraPlugin");
    id_record_button = Utils.getResourceId(context, "record_button", "id");
    id_content = Utils.getResourceId(context, "content", "id");
    id_settings_view = Utils.getResourceId(context, "settings_view", "id");
    id_exit_button = Utils.getResourceId(context, "exit_button", "id");
    id_record_size_mb_text = Utils.getResourceId(context, "record_size_mb_text", "id");
    id_record_duration_text = Utils.getResourceId(context, "record_duration_text", "id");
    id_front_back_camera_switcher = Utils.getResourceId(context, "front_back_camera_switcher", "id");
  }

  private void showCamera() {
    // Always starts on the rear camera in video mode, with the callback context from the latest
    // execute call.
    cameraFragment = CameraFragment.newInstance(this.cordova, this.callbackContext, new Configuration.Builder()
      .setCamera(Configuration.CAMERA_FACE_REAR)
      .setMediaAction(Configuration.MEDIA_ACTION_VIDEO)
      .build());
    final FragmentManager fragmentManager = activity.getFragmentManager();
    // Registers the fragment under FRAGMENT_TAG, which getCameraFragment uses later to find it;
    // the container id lies inside the inflated layout, so the custom view must already be shown.
    fragmentManager.beginTransaction().replace(id_content, cameraFragment, FRAGMENT_TAG).commitAllowingStateLoss();

    if (cameraFragment != null) {
      Log.d(TAG, ">> Camera fragment is not null, setting listeners");
      // Maps fragment state onto the controls: facing changes update the switcher icon, ready
      // states reset the record button, and start and stop show or hide the size label.
      cameraFragment.setStateListener(new CameraFragmentStateAdapter() {
        @Override
        public void onCurrentCameraBack() {
          cameraSwitchView.displayBackCamera();
        }

        @Override
        public void onCurrentCameraFront() {
          cameraSwitchView.displayFrontCamera();
        }

        @Override
        public void onCameraSetupForVideo() {
          recordButton.displayVideoRecordStateReady();
        }

        @Override
        public void onRecordStateVideoReadyForRecord() {
          recordButton.displayVideoRecordStateReady();
        }

        @Override
        public void onRecordStateVideoInProgress() {
          Log.d(TAG, ">> onRecordStateVideoInProgress listener called");
          recordButton.displayVideoRecordStateInProgress();
        }

        @Override
        public void onStopVideoRecord() {
          Log.d(TAG, ">> onStopVideoRecord listener called");
          recordSizeText.setVisibility(View.GONE);
          settingsView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStartVideoRecord(File outputFile) {
          Log.d(TAG, ">> onStartVideoRecord listener called");
          recordSizeText.setVisibility(View.VISIBLE);
        }
      });

      // Relays the size and duration text computed by the fragment; true maps to VISIBLE and false
      // to GONE, so hidden labels take no layout space.
      cameraFragment.setTextListener(new CameraFragmentVideoRecordTextAdapter() {
        @Override
        public void setRecordSizeText(long size, String text) {
          recordSizeText.setText(text);
        }

        @Override
        public void setRecordSizeTextVisible(boolean visible) {
          recordSizeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setRecordDurationText(String text) {
          recordDurationText.setText(text);
        }

        @Override
        public void setRecordDurationTextVisible(boolean visible) {
          recordDurationText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
      });

      // Only allowRecord changes the UI, by enabling or disabling the record button; the other
      // control callbacks just log.
      cameraFragment.setControlsListener(new CameraFragmentControlsAdapter() {
        @Override
        public void lockControls() {
          Log.d(TAG, "In listener for lockControls");
        }

        @Override
        public void unLockControls() {
          Log.d(TAG, "In listener for unlockControls");
        }

        @Override
        public void allowCameraSwitching(boolean allow) {
          Log.d(TAG, "In listener for allowCameraSwitching");
        }

        @Override
        public void allowRecord(boolean allow) {
          recordButton.setEnabled(allow);
        }

        @Override
        public void setMediaActionSwitchVisible(boolean visible) {
          Log.d(TAG, "In listener for setMediaActionSwitchVisible");
        }
      });
    }
  }

  /**
   * Looks up the controls in the activity's view tree and wires their clicks; it relies on the
   * layout from show being attached, which is why show calls it after showCustomView.
   */
  private void bindControls() {
    recordButton = activity.findViewById(id_record_button);
    recordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d(TAG, "onClick of button");
        onRecordButtonClicked();
      }
    });
    // Puts the button in its ready state before the fragment reports any state.
    recordButton.displayVideoRecordStateReady();

    settingsView = activity.findViewById(id_settings_view);
    settingsView.init();
    settingsView.setEnabled(true);
    settingsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSettingsClicked();
      }
    });

    cameraSwitchView = activity.findViewById(id_front_back_camera_switcher);
    cameraSwitchView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSwitchCameraClicked();
      }
    });

    exitView = activity.findViewById(id_exit_button);
    exitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The exit button takes the same path as the back key.
        hideCameraView();
      }
    });

    recordDurationText = activity.findViewById(id_record_duration_text);
    recordSizeText = activity.findViewById(id_record_size_mb_text);
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    Log.d(TAG, ">>> In execute with action " + action);
    // Stored for every action, so a later hide or unknown call also replaces the context that the
    // record path answers.
    this.callbackContext = callbackContext;
    if (action.equals("show")) {
      // Both keys must be present, because getString throws JSONException for a missing key, and
      // that exception leaves execute before the camera is shown.
      final JSONObject settings = args.getJSONObject(0);
      if (settings != null) {
        latitude = settings.getString("latitude");
        longitude = settings.getString("longitude");
      }
      // The view and fragment work has to run on the UI thread, while Cordova calls execute off
      // it.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // remember the system UI flags so they can be restored on hide
          View decorView = activity.getWindow().getDecorView();
          originalUIOptions = decorView.getSystemUiVisibility();
          // Sends the string "_close_" to JavaScript when the web view hides the custom view.
          WebChromeClient.CustomViewCallback cb = new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
              Log.d(TAG, ">> onCustomViewHidden");
              callbackContext.success("_close_");
            }
          };
          LayoutInflater inflater = LayoutInflater.from(context);
          // The layout is found by name in the app package at runtime; if none exists,
          // getIdentifier returns 0 and inflate throws.
          View view = inflater.inflate(activity.getResources().getIdentifier("activity_main", "layout", packageName), null);
          // Focus is taken so that the key listener below receives the back key.
          view.setFocusableInTouchMode(true);
          view.requestFocus();

          view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
              // Traced: a back key first arrives as ACTION_DOWN and returns false, then its
              // ACTION_UP hides the camera and returns true; any other key returns false both
              // times.
              boolean handled = true;
              if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                  case KeyEvent.KEYCODE_BACK:
                    hideCameraView();
                    break;
                  default:
                    handled = false;
                }
              } else handled = false;

              return handled;
            }
          });

          // Portrait stays forced while recording, and hideCameraView resets it to unspecified.
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          webView.showCustomView(view, cb);
          showCamera();
          bindControls();
        }
      });
      // NO_RESULT with keepCallback leaves the JavaScript callback open, so the recorded path or
      // the close string can be sent to it later.
      PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
      pluginResult.setKeepCallback(true);
      callbackContext.sendPluginResult(pluginResult);
    } else if (action.equals("hide")) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          hideCameraView();
        }
      });
    } else if (action.equals("getResolutions")) {
      // accepted, but nothing is returned
    } else {
      Log.d(TAG, "Got invalid action " + action);
    }
    // Every action, unknown ones included, is reported to Cordova as handled.
    return true;
  }

  private void hideCameraView() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    hideCamera();
    webView.hideCustomView();
    View decorView = activity.getWindow().getDecorView();
    decorView.setSystemUiVisibility(originalUIOptions);
  }

  public void hideCamera() {
    // Unlike the commitAllowingStateLoss in showCamera, commit throws if the activity has already
    // saved its state.
    activity.getFragmentManager().beginTransaction().remove(cameraFragment).commit();
    activity.setContentView(this.webView.getView());
  }

  /**
   * Only removes the fragment and resets the content view, and unlike hideCameraView it leaves
   * orientation, the custom view and the UI flags as they are.
   */
  public void onBackPressed() {
    Log.e(TAG, "onBackPressed");
    this.cordova.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        hideCamera();
      }
    });
    return;
  }

  public void onRecordButtonClicked() {
    Log.d(TAG, "onRecordButtonClicked!");
    // Copied into locals at click time, so the asynchronous callbacks use the location current
    // when recording started, even if a later show changes the statics.
    final RecordButton recordButton = this.recordButton;
    final CameraFragmentApi cameraFragment = getCameraFragment();
    final String latitude = XvidCameraPlugin.latitude;
    final String longitude = XvidCameraPlugin.longitude;
    // Null when no fragment is attached under the tag, for example before show or after hide; the
    // click then does nothing.
    if (cameraFragment != null) {
      // The button switches to in-progress at once rather than waiting for the fragment's state
      // callback.
      recordButton.displayVideoRecordStateInProgress();
      cameraFragment.takePhotoOrCaptureVideo(new CameraFragmentResultAdapter() {

            @Override
            public void onVideoRecorded(final String filePath) {
                String[] paths = new String[]{filePath};
                // The scan runs asynchronously. The location is written into the MediaStore row
                // only after it completes, while success is sent at once, without waiting, and the
                // camera view is hidden (its "_close_" then goes nowhere: the callback is done).
                MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                      Log.v(TAG, "file " + path + " was scanned successfully: " + uri);
                      ContentValues values = new ContentValues();
                      values.put(MediaStore.Video.Media.LATITUDE, latitude);
                      values.put(MediaStore.Video.Media.LONGITUDE, longitude);
                      context.getContentResolver().update(uri, values, null, null);
                    }
                });
                callbackContext.success(filePath);
                hideCameraView();
            }

            @Override
        public void onPhotoTaken(byte[] bytes, final String filePath) {
          // The fragment is built in video mode, so this handler only shows a toast with the path.
          Toast.makeText(context, "onPhotoTaken " + filePath, Toast.LENGTH_SHORT).show();
        }
      }, getFolderName(), getFileName());
    }
  }

  public void onSettingsClicked() {
    final CameraFragmentApi cameraFragment = getCameraFragment();
    if (cameraFragment != null) {
      cameraFragment.openSettingDialog();
    }
  }

  public void onSwitchCameraClicked() {
    final CameraFragmentApi cameraFragment = getCameraFragment();
    if (cameraFragment != null) {
      cameraFragment.switchCameraTypeFrontBack();
    }
  }

  /**
   * Finds the fragment by the tag set in showCamera and returns null if none is attached; the cast
   * assumes that fragment implements CameraFragmentApi.
   */
  private CameraFragmentApi getCameraFragment() {
    return (CameraFragmentApi) activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
  }

  private String getFolderName() {
    // Recordings go into an "Xvid Camera" folder in the shared public Movies directory.
    File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Xvid Camera");
    // mkdirs returns false when the folder already exists; the result is ignored and the path is
    // returned either way.
    path.mkdirs();
    return path.getAbsolutePath();
  }

  private String getFileName() {
    // The pattern yields 15 characters (8 date digits, an underscore, 6 time digits), so with
    // "VID_" the name has 19; two recordings started in the same second get the same name.
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String videoFileName = "VID_" + timeStamp;
    return videoFileName;
  }
}
