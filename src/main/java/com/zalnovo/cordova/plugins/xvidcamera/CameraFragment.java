/*
 * Shows a camera preview on a SurfaceView and records video from it into an MP4 file with
 * MediaRecorder. onResume opens a camera and onPause releases it, and recorder is non-null only
 * while a recording runs. The preview starts once both the camera and the surface exist, whichever
 * comes second. takePhotoOrCaptureVideo toggles recording. While recording, a one-second tick on
 * the main-thread handler reports duration and size. stopRecord ends the tick, tells the listeners
 * and reports the file. The state and controls listeners must be set before the fragment resumes,
 * since openCamera calls them.
 */
package com.zalnovo.cordova.plugins.xvidcamera;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovo.cordova.plugins.xvidcamera.configuration.Configuration;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentControlsAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentResultAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentStateAdapter;
import com.zalnovo.cordova.plugins.xvidcamera.listeners.CameraFragmentVideoRecordTextAdapter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

/**
 * The camera screen: the preview of the back or front camera, and video recording with it into an
 * MP4 file. The camera is open while the fragment is resumed.
 */
public class CameraFragment extends Fragment implements CameraFragmentApi, SurfaceHolder.Callback {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private CameraFragmentStateAdapter stateListener;
  private CameraFragmentVideoRecordTextAdapter textListener;
  private CameraFragmentControlsAdapter controlsListener;
  private CameraFragmentResultAdapter resultListener;
  /**
   * A Camera.CameraInfo facing value; openCamera overwrites it with the facing of the camera it
   * actually opened.
   */
  private int facing;
  /**
   * The opened camera's sensor orientation in degrees, used for the preview rotation and as the
   * recording's orientation hint.
   */
  private int orientation;
  private Camera camera;
  /**
   * Kept across camera switches and pauses. openCamera replaces it only when the newly opened
   * camera does not list it; Camera.Size compares by width and height.
   */
  private Camera.Size videoSize;
  private SurfaceHolder holder;
  private MediaRecorder recorder;
  private File outputFile;
  private long startedAt;

  public static CameraFragment newInstance(CordovaInterface cordova, CallbackContext callbackContext, Configuration configuration) {
    CameraFragment fragment = new CameraFragment();
    // Any camera value other than CAMERA_FACE_REAR asks for the front camera.
    fragment.facing = configuration.camera == Configuration.CAMERA_FACE_REAR
        ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
    return fragment;
  }

  public void setStateListener(CameraFragmentStateAdapter stateListener) {
    this.stateListener = stateListener;
  }

  public void setTextListener(CameraFragmentVideoRecordTextAdapter textListener) {
    this.textListener = textListener;
  }

  public void setControlsListener(CameraFragmentControlsAdapter controlsListener) {
    this.controlsListener = controlsListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    SurfaceView preview = new SurfaceView(getActivity());
    preview.getHolder().addCallback(this);
    return preview;
  }

  @Override
  public void onResume() {
    super.onResume();
    openCamera();
  }

  @Override
  public void onPause() {
    // The recorder holds the unlocked camera, so the recording is stopped before the camera is
    // released below.
    if (recorder != null) {
      // The recording is cut short and not reported.
      stopRecord(false);
    }
    camera.release();
    camera = null;
    // Recording stays forbidden until openCamera allows it again on the next resume.
    controlsListener.allowRecord(false);
    super.onPause();
  }

  /** Opens the last camera facing the wanted way, else camera 0, and reports which it is. */
  private void openCamera() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    int id = Camera.getNumberOfCameras();
    // Walks ids down from the highest. With two cameras and the wanted one at 0, it tries 1 and
    // then 0, and stops at 0 even if 0 does not match either.
    do {
      Camera.getCameraInfo(--id, info);
    } while (id > 0 && info.facing != facing);
    // If no camera faced the wanted way, facing becomes that of camera 0, so the reports below
    // name the camera that is actually open.
    facing = info.facing;
    orientation = info.orientation;
    camera = Camera.open(id);
    // The screen is held in portrait.
    camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - orientation) % 360 : orientation);
    List<Camera.Size> sizes = videoSizes();
    // contains is false on the first open, when videoSize is null, and after a switch to a camera
    // that lacks the size.
    if (!sizes.contains(videoSize)) {
      // The largest size, until the user chooses another.
      videoSize = sizes.get(0);
      for (Camera.Size size : sizes) {
        // Only a strictly greater area replaces the size, so among equal areas the first listed
        // wins; for example, 1920x1080 (2073600) beats 1280x720 (921600).
        if (size.width * size.height > videoSize.width * videoSize.height) {
          videoSize = size;
        }
      }
    }
    startPreview();
    if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      stateListener.onCurrentCameraFront();
    } else {
      stateListener.onCurrentCameraBack();
    }
    stateListener.onCameraSetupForVideo();
    controlsListener.setMediaActionSwitchVisible(false);
    controlsListener.allowCameraSwitching(Camera.getNumberOfCameras() > 1);
    controlsListener.allowRecord(true);
  }

  /** The camera's video sizes; its preview sizes if it has no separate ones. */
  private List<Camera.Size> videoSizes() {
    Camera.Parameters parameters = camera.getParameters();
    List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
    // getSupportedVideoSizes is null on cameras whose video uses the preview sizes.
    return sizes != null ? sizes : parameters.getSupportedPreviewSizes();
  }

  private void startPreview() {
    // With no surface yet, surfaceCreated starts the preview once it arrives.
    if (holder == null) {
      return;
    }
    try {
      camera.setPreviewDisplay(holder);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    camera.startPreview();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    this.holder = holder;
    // The surface can come before onResume opens the camera; in that case openCamera starts the
    // preview itself.
    if (camera != null) {
      startPreview();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // startPreview does nothing until the next surfaceCreated supplies a holder.
    this.holder = null;
  }

  @Override
  public void switchCameraTypeFrontBack() {
    // The camera is not given up while it records.
    if (recorder != null) {
      return;
    }
    // The facing is flipped before openCamera, which keeps the current videoSize if the other
    // camera supports it.
    camera.release();
    facing = facing == Camera.CameraInfo.CAMERA_FACING_BACK
        ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    openCamera();
  }

  @Override
  public void openSettingDialog() {
    final List<Camera.Size> sizes = videoSizes();
    String[] names = new String[sizes.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = sizes.get(i).width + " x " + sizes.get(i).height;
    }
    new AlertDialog.Builder(getActivity())
        .setTitle("Video quality")
        .setSingleChoiceItems(names, sizes.indexOf(videoSize), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            videoSize = sizes.get(which);
            dialog.dismiss();
          }
        })
        .show();
  }

  @Override
  public void takePhotoOrCaptureVideo(CameraFragmentResultAdapter resultListener, String folder, String fileName) {
    // A second call while recording stops it and reports the file to the listener kept from the
    // first call.
    if (recorder != null) {
      stopRecord(true);
      return;
    }
    this.resultListener = resultListener;
    outputFile = new File(folder, fileName + ".mp4");
    Camera.Parameters parameters = camera.getParameters();
    if (parameters.getSupportedVideoSizes() == null) {
      // Without separate video sizes the preview must have the size of the video.
      camera.stopPreview();
      parameters.setPreviewSize(videoSize.width, videoSize.height);
      camera.setParameters(parameters);
      startPreview();
    }
    // The camera must be unlocked before MediaRecorder.setCamera can use it. The setters then
    // follow MediaRecorder's required order: sources, format, size, rate and encoders, output,
    // then prepare.
    camera.unlock();
    recorder = new MediaRecorder();
    recorder.setCamera(camera);
    recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setVideoSize(videoSize.width, videoSize.height);
    // About 6 bits per pixel per second; 1280x720 gives 921600 * 6 = 5529600 bits per second.
    recorder.setVideoEncodingBitRate(videoSize.width * videoSize.height * 6);
    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    recorder.setOrientationHint(orientation);
    recorder.setOutputFile(outputFile.getPath());
    // Without a surface, the recorder is given no preview display.
    if (holder != null) {
      recorder.setPreviewDisplay(holder.getSurface());
    }
    try {
      recorder.prepare();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    recorder.start();
    // elapsedRealtime keeps counting through sleep and wall-clock changes, so the shown duration
    // does not jump.
    startedAt = SystemClock.elapsedRealtime();
    controlsListener.lockControls();
    stateListener.onStartVideoRecord(outputFile);
    stateListener.onRecordStateVideoInProgress();
    textListener.setRecordDurationTextVisible(true);
    textListener.setRecordSizeTextVisible(true);
    // The first tick shows 00:00 at once; each run then schedules the next one a second later.
    tick.run();
  }

  /** Shows the recording's duration and size, each second while it lasts. */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // 125000 ms elapsed gives 125 s, shown as 02:05; 3145728 bytes shows as 3.0 MB, at 1048576
      // bytes to the MB.
      long seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000;
      long size = outputFile.length();
      textListener.setRecordDurationText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
      textListener.setRecordSizeText(size, String.format(Locale.US, "%.1f MB", size / 1048576f));
      handler.postDelayed(this, 1000);
    }
  };

  private void stopRecord(boolean report) {
    // Removed first so that no tick runs after the recording has ended.
    handler.removeCallbacks(tick);
    boolean recorded = true;
    try {
      recorder.stop();
    } catch (RuntimeException e) {
      // Stopped before any video came: the file holds nothing playable.
      recorded = false;
      outputFile.delete();
    }
    // release runs whether stop succeeded or not. recorder goes back to null so that a new
    // recording can start.
    recorder.release();
    recorder = null;
    textListener.setRecordDurationTextVisible(false);
    textListener.setRecordSizeTextVisible(false);
    stateListener.onStopVideoRecord();
    stateListener.onRecordStateVideoReadyForRecord();
    controlsListener.unLockControls();
    // Nothing is reported when onPause cut the recording short or the recording yielded no video.
    if (recorded && report) {
      resultListener.onVideoRecorded(outputFile.getAbsolutePath());
    }
  }
}
