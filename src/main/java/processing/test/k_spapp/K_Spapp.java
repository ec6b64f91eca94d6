/*
 * Simulates how edits to MRI k-space change a reconstructed image, on an Android screen built with
 * Processing. A grayscale picture is read into a complex array. A background thread then runs a
 * forward 2D FFT with JTransforms and applies the edits chosen through the right-hand buttons and
 * the slider: noise, spikes, skipped lines, shutters, partial and half scan, Hanning weighting and
 * motion. The thread keeps a copy of the edited spectrum and runs the inverse FFT. draw() and the
 * thread coordinate through the fftChanged, fftBusy and fftFinished flags on the shared Mfft
 * object: input sets fftChanged, draw starts one run at a time, and when a run finishes draw
 * copies the results and repaints both views through a lookup table.
 */
package processing.test.k_spapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jtransforms.fft.FloatFFT_2D;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

/**
 * Mode constants double as indices into buttons and parameters, both arrays of 35 slots. A new
 * mode therefore needs a free index below 35 and, for a k-space mode, a Parameter entry, because
 * the slider and header read parameters[modeKspace] and buttons[modeKspace] directly.
 */
public class K_Spapp extends PApplet {

// K-Spapp
//
// Assets: icons, external fonts,
// this file need to be there:
//  assets/DejaVuSans-ExtraLight.ttf     (the font)
//  


  // ----------------------------------------------------------------
  // Global data
  Mfft fft;         // FFT object with (data) arrays
  /**
   * Only its pixels are used, read into fft.data by readPixels before each run.
   */
  MImage imgSource; // source image
  /**
   * Displays fft.dataImage, the result of the inverse FFT.
   */
  MImage imgDest;   // reconstructed image
  /**
   * Displays fft.dataKspace, the edited spectrum with its halves swapped so the lowest frequency
   * sits in the middle of the view.
   */
  MImage imgKspace; // image of the k-space

  // ----------------------------------------------------------------
  // User interface data
  CopyOnWriteArrayList<spike> spikes = new CopyOnWriteArrayList<spike>();
  /**
   * spikes is a copy-on-write list because the reconstruction thread iterates it while mouse
   * handlers add to it or clear it, and such iteration runs over a snapshot. images gets one entry
   * per name in imageFiles, in the same order.
   */
  ArrayList<PImage> images = new ArrayList<PImage>();            // all images in
  /**
   * Each name is loaded as <name>.png in setup, and the image button steps through them in this
   * order.
   */
  String [] imageFiles = {"brain-1", "brain-2", "brain-3", "ankle-1", "ankle-2", "knee-1", 
    "c-spine-1", "c-spine-2", "l-spine-1", "l-spine-2", 
    "homer", "fig01", "fig02"};  
  /**
   * Index into images; after the last entry it wraps back to 0.
   */
  int curImage = 0;

  /**
   * Index of the last pressed button: values under iWW are one-shot commands, iWW up to iPerc are
   * view modes, iPerc and above are k-space modes.
   */
  int mode = 10;             // Mode for clicked button
  /**
   * Decides what a drag on either image does: window, zoom, pan or settings.
   */
  int modeView = 10;         // Mode for view 
  /**
   * Picks the parameter the slider edits and the label the header shows.
   */
  int modeKspace = 20;       // Mode for k-space shutters &c.
  /**
   * Button whose selected flag is cleared when another view mode is chosen.
   */
  int prevViewMode;          // Earlier View Mode
  /**
   * Same role for the k-space buttons.
   */
  int prevKspaceMode;        // Earlier k-Spase Mode
  /**
   * Mode to fall back to after a one-shot command, so the next release is compared against the
   * last view or k-space choice.
   */
  int prevMode = 10;
  /**
   * Indexed by mode constant; slots without a button stay null and every loop over the array skips
   * them.
   */
  RButton [] buttons;        // Array opf buttons
  RSlider sld;
  RLabel lbl;
  /**
   * Indexed like buttons; only k-space modes and iImage have entries.
   */
  Parameter [] parameters;   // Parameter with range limit an Default value

  // ----------------------------------------------------------------
  // More UI data
  boolean
    inDrag = false, 
    sldDown = false, 
    kspaceDown = false, 
    destDown = false, 
    doExit = false;
  /**
   * Side of the square FFT grid. The MImage constructors also write this field.
   */
  int size = 256;            // image(256x256) size
  int X = 0, Y = 0;          // Mouse position
  float 
    downPx, downPy,          // Place mouse down
    downX, downY;            // Place mouse down (s.s.)
  /**
   * Offsets captured on press, so that a drag can add the mouse movement to the value the target
   * had when the press began.
   */
  float downValX, downValY;  // Slider value mouse down
  /**
   * One sixteenth of the longer screen side, used as the unit for bars, buttons, fonts and the
   * slider.
   */
  float tS;                  // tileSize(y)
  float zoomX, zoomY;        // Memory for zooming
  boolean setup = true;

  // ----------------------------------------------------------------
  // Strings and colors
  PFont myFont;               // My Font
  PFont myFontXL;
  PFont myFontXS;
  int colBackgroud = color(0x10), colHeader = color(0x20), colBorder = color(0x80), colText = 0xFF0084CB; 

  // ----------------------------------------------------------------
  // Constants
  // Modes
  final int iExit = 0, iMenu = 1, iInfo = 2, iReset = 3, iHelp = 4, iImage = 5, iPick = 6, iCam = 7, iLike= 8, iPlay = 9; 
  // View 
  final int iWW = 10, iWL = 11, iZoom = 13, iPan = 14, iSettings = 16;
  // k-Space
  final int iPerc = 20, iHalf = 21, iShutIn = 22, iShutOut = 23, iNoise = 24, iTreshold = 25, iMotion = 26, iSpike = 27, iWWKspace = 28, iHann = 30, iView = 31, iSkip = 32;

  // ----------------------------------------------------------------
  // Variables for the pick image function
  final static int REQUEST_PHOTO = 1, 
    REQUEST_IMAGE_GALLERY = 2, 
    RESULT_OK = -1;
  /**
   * Bitmap returned by the camera or gallery before it is converted to a PImage.
   */
  Bitmap bmpPick;
  /**
   * imgRaw is the full-size pick; imgPick is its 256 by 256 gray crop and is reused on later
   * picks.
   */
  PImage imgRaw, imgPick;
  /**
   * Set by resizeImage after an activity result and consumed by draw on the next frame, which
   * passes imgPick to the FFT input.
   */
  boolean imgSelected = false;

  // ----------------------------------------------------------------
  // code to handle web pages in Android
  Activity act;
  Vibrator v;
  WebViewClient wbc;
  WebView webview;
  FrameLayout fl;

  // ----------------------------------------------------------------
  // settings
  public void settings() {
    fullScreen(P3D);
  }

  // ----------------------------------------------------------------
  // setup
  public void setup() {

    // Global setup
    background(0);
    // Example: a 1080 by 1920 portrait screen gives tS = 120, so each bar and button is 120 px.
    if (width > height)   
      tS = width/16.0f;               
    else                                          
      tS = height/16.0f;
    textAlign(LEFT, TOP);
    // A single 256 by 256 Mfft is shared by the UI and the reconstruction thread for the whole
    // run.
    fft = new Mfft(size);

    // Load image and fonts
    myFont = createFont("DejaVuSans-ExtraLight.ttf", parseInt(tS/3), true);
    myFontXL = createFont("DejaVuSans-ExtraLight.ttf", parseInt(tS)/2, true);    
    myFontXS = createFont("DejaVuSans-ExtraLight.ttf", parseInt(tS)/4, true);
    textFont(myFont);
    images = new ArrayList<PImage>();                               
    for (int i=0; i<imageFiles.length; i++) {
      // requestImage loads in the background and reports width 0 until the image is ready, so the
      // loop after this list waits only for the first image, which is the one used next.
      PImage img = requestImage(imageFiles[i]+".png");
      images.add(img);
    }
    while (images.get(0).width == 0) delay(10);  // wait for image load

    // Create source and destination image
    imgSource   = new MImage(images.get(0),                   tS*9, tS, tS*6, tS*7);
    // Portrait default: the k-space view fills the upper half of the area between the bars and the
    // reconstruction fills the lower half; zoom starts at the view height.
    imgDest     = new MImage(256, tS, tS+(height-tS*2)/2, width-tS*2, (height-tS*2)/2);
    imgKspace   = new MImage(256, tS, tS,                      width-tS*2, (height-tS*2)/2);

    // If landscape rorientation (width > height) rearange the images layout
    if (width > height) {                                              // Landscape oreantation
      imgDest.x = tS; 
      imgDest.y = tS;                       
      imgDest.w = (width-tS*2)/2; 
      imgDest.h = height-tS*2; 
      imgDest.zoom = imgDest.w;
      imgKspace.x = width/2;  
      imgKspace.y = tS; 
      imgKspace.w = (width-tS*2)/2; 
      imgKspace.h = height - tS*2; 
      imgKspace.zoom = imgKspace.w;
    }

    while (imgSource == null || imgDest == null || imgKspace == null) delay(10); // wait for full image load
    // Must run before the slider and any drawing, because both read buttons and parameters.
    initParameters(); // initialize array with parameter (slider) limits &c.
    // The slider runs along the bottom bar from the first tile and leaves the last two tiles on
    // the right for the label.
    sld = new RSlider(tS, height-tS, width-tS*3, tS);
    lbl = new RLabel(width - tS*2, height-tS, tS*2, tS);

    // Initial conditions for the images
    imgSource.readPixels(fft.data);
    // These windows also become the defaults that reset restores: 4096 wide centred on 2048 for
    // the image, and centred on 1024 for k-space.
    imgDest.writeLut(4096, 2048); 
    imgDest.changed = true;
    imgKspace.writeLut(4096, 1024); 
    imgKspace.changed = true;
    // Hides the help view; this relies on act and webview from onStart.
    showHelp(false, "");
  }
  // ----------------------------------------------------------------
  // Main draw loop

  public void draw() {
    // Clears the frame by painting the background colour over the whole screen.
    noStroke();
    fill(colBackgroud);
    rect(0, 0, width, height);
    // An exit requested by the Exit button in mouseReleased is carried out here, on the animation
    // thread.
    if (doExit) exit();                // Exit the application

    // Swaps in the camera or gallery picture prepared by onActivityResult and requests a new
    // reconstruction.
    if (imgSelected ) {                // Image selected from gallery or camera
      imgSelected = false;
      if (imgPick != null) {
        imgSource.img = imgPick;
        fft.fftChanged = true;
      }
    }

    // The reconstruction thread is called if fftChanged and not fftBusy
    if (fft.fftChanged && !fft.fftBusy) {
      // fftChanged is cleared before the start, so any input during a run queues exactly one more
      // run. fftBusy stops a second thread from sharing fft.data.
      fft.fftChanged = false;
      fft.fftBusy = true;
      // Reloads the current source image into data right before the thread starts, replacing the
      // previous reconstruction, which draw has already copied.
      imgSource.readPixels(fft.data);
      thread("reconstruct_thread");
    }

    // If fftFinished copy data to dataImage and 
    // dataInv to dataKspace
    if (fft.fftFinished) {
      // fftBusy is cleared only after the copies, so no new run can refill data while it is being
      // copied.
      fft.fftFinished = false;
      fft.fftBusy = false;
      // At this point data holds the inverse transform (the image) and dataInv holds the edited
      // spectrum.
      fft.copy2dataImage();
      fft.copy2dataKspace();
    }

    // Write image if changed
    if (imgDest.changed) {
      // Repaints only after a change to window, zoom, pan or data. Rebuilding the LUT picks up WW
      // and WL edits made by dragging.
      imgDest.changed = false;
      imgDest.writeLut();
      imgDest.writePixels(fft.dataImage);
    }
    // Write image if changed
    if (imgKspace.changed) {
      imgKspace.changed = false;
      imgKspace.writeLut();
      // min 5e5 and max -5e5 reverse the mapping: 5e5 goes to LUT index 0, -5e5 to 4095, and zero
      // lands near 2048.
      imgKspace.writePixels(fft.dataKspace, 5e5f, -5e5f);
    }

    drawUI(); // Draw User Interface
  }

  /**
   * Paint order: the two views first, then the bars over their edges, then label, slider and
   * buttons, and the border lines last.
   */
  public void drawUI() {
    imgDest.show();
    imgKspace.show();
    drawSidebar();
    drawHeader();
    drawFooter();
    lbl.show();
    sld.show();

    // Draw all buttons
    for (RButton b : buttons) {
      if (b != null) b.show();
    }      
    drawShadows();
  }
  public void drawHeader() {
    fill(colHeader);
    rect(0, 0, width, tS);
    textAlign(CENTER, TOP);
    fill(176);
    myText("K-Spapp", width/2, 0);
    fill(colText);
    // The second header line names the current k-space mode through its button label.
    myText(buttons[modeKspace].label, width/2, tS/2);
  }
  /**
   * Leaves fill 200 set after drawing the footer bar, which the label and slider then cover.
   */
  public void drawFooter() {
    fill(colHeader);
    rect(0, height-tS, width, tS);
    textAlign(LEFT, TOP);
    fill(200);
  }
  public void drawSidebar() {
    fill(colHeader);
    rect(0, tS, tS, height-tS*2);
    rect(width-tS, tS, tS, height-tS*2);      
  }
  public void drawShadows() {
    line(0, tS, width, tS);
    line(0, height-tS, width, height-tS);
    line(tS, tS, tS, height-tS);
    line(width-tS, tS, width-tS, height-tS);

    // Creating top and bottom  shadow effects
    int s = 1;           

    // With s = 1 the loop runs once, at alpha 127; a larger s would fade each further line toward
    // transparent.
    for (int i = 0; i < s; i++) {
      stroke(0, map(i, 0, s, 127, 0));
      line(0, tS + i, width, tS + i);
      line(0, height-tS - i, width, height-tS - i);
      line(tS + i, tS, tS + i, height-tS);
      line(width-tS - i, tS, width-tS - i, height-tS);
    }
  }

  // ----------------------------------------------------------------
  // Mouse and function handlers
  public void mousePressed() { 
    // Press position, used by mouseDragged to tell a tap from a drag of more than 20 px.
    downX=mouseX; 
    downY=mouseY;
    // Checks every slot; if buttons overlapped, the highest index that was hit would set mode.
    for (int i=0; i<35; i++) {
      if (buttons[i] != null) {
        if (buttons[i].hit()) { 
          mode = i; 
          buttons[i].down = true;
        }
      }
    }
    // A press on the slider sets its value at once, writes it into the active k-space parameter
    // and requests a new run.
    if (sld.hit()) {            
      sldDown = true; 
      sld.setValMouse(mouseX); 
      parameters[modeKspace].valueX = sld.val; 
      fft.fftChanged = true;
    }
    // Each view mode stores an offset here, so that mouseDragged can compute the new value as the
    // start value plus the movement.
    if (imgDest.hit()) {
      destDown = true;
      switch(modeView) {
      case iWW:
        // WW moves against x and WL moves with y, ten units per pixel, hence the opposite signs.
        downValX = mouseX*10 + imgDest.WW; 
        downValY = mouseY*10 - imgDest.WL; 
        break;
      case iZoom:
        downValX = mouseX - imgDest.zoom; 
        downValY = mouseY;
        break;
      case iPan:
        downValX = mouseX - imgDest.panX; 
        downValY = mouseY - imgDest.panY;
        break;  
      case iSettings:
        // Settings mode turns one tenth of the drag distance into slider steps, starting from the
        // current slider value.
        downValX = mouseX*0.1f - sld.val; 
        downValY = mouseY*0.1f; 
        println("mouseDown: ", mouseX, downValX, sld.val);
        break;  
      }
    }
    // Same offsets as for the reconstruction view, but taken from the k-space view's own window,
    // zoom and pan.
    if (imgKspace.hit()) {
      kspaceDown = true;
      switch(modeView) {
      case iWW:
        downValX = mouseX*10 + imgKspace.WW; 
        downValY = mouseY*10 - imgKspace.WL; 
        break;
      case iZoom:
        downValX = mouseX - imgKspace.zoom; 
        downValY = mouseY;
        break;
      case iPan:
        downValX = mouseX - imgKspace.panX; 
        downValY = mouseY - imgKspace.panY;
        break;            
      case iSettings:
        downValX = mouseX*0.1f - sld.val; 
        downValY = mouseY*0.1f; 
        break;
      }
    }
  }

  /**
   * On release, applies the pressed button unless the gesture was a drag, then adds a spike when
   * spike mode is active. inDrag is reset at the end, ready for the next gesture.
   */
  public void mouseReleased() {

    sldDown = false; 
    destDown = false;
    kspaceDown = false;
    // Clearing down stops the long-press counter kept in RButton.show.
    for (int i=0; i<35; i++) if (buttons[i] != null) buttons[i].down = false;
    if (!inDrag) {
      // Buttons iWW (10) to 19 are view modes, iPerc (20) and above are k-space modes, and those
      // below iWW are one-shot commands.
      if (mode != prevMode) {
        // Activate new View Mode button, but keep previous
        if (mode >= iWW && mode < iPerc) {  // It's an iView button
          // The previous view button is deselected before the new one is selected, so exactly one
          // view button stays lit.
          buttons[prevViewMode].selected = false; 
          modeView = mode; 
          buttons[modeView].selected = true; 
          prevViewMode = mode; 
          prevMode= mode;
        }

        // Aplly new k-Space Mode button, but keep previous
        if (mode >= iPerc) { // It's a k-Space button
          // Same for k-space. The slider then takes its range and value from the new mode's
          // Parameter, so each mode keeps its own setting.
          buttons[prevKspaceMode].selected = false; 
          modeKspace = mode; 
          buttons[modeKspace].selected = true; 
          prevKspaceMode = mode; 
          sld.val = parameters[modeKspace].valueX; 
          sld.max = parameters[modeKspace].maxX; 
          sld.min = parameters[modeKspace].minX; 
          lbl.val = sld.val;
          prevMode= mode;
        }
        // While help is open, switching mode shows that mode's help topic.
        if (buttons[iHelp].selected) showHelp(buttons[iHelp].selected, buttons[mode].help);
      }

      // Dispatch command
      switch(mode) {
      case iExit: 
        doExit = true;          
        break;
      // Resets every parameter, drops all spikes, restores pan, zoom and window of both views, and
      // rebuilds both images.
      case iReset: 
        vibrate(20); 
        for (int i=0; i<35; i++) {
          if (parameters[i] != null) {
            parameters[i].valueX = parameters[i].defX; 
            parameters[i].valueY = parameters[i].defY;
          }
        }    
        spikes.clear(); 
        // One-shot commands restore mode to prevMode, so a later press on a view or k-space button
        // still counts as a change.
        mode = prevMode; 
        imgDest.reset(); 
        imgKspace.reset();
        fft.fftChanged = true; 
        imgDest.changed = true; 
        imgKspace.changed = true; 
        sld.setVal(parameters[modeKspace].valueX); 
        break;
      case iHelp: // Ask Help page to open or close
        // Toggles help and shows the topic of the last view or k-space mode.
        buttons[iHelp].selected = !buttons[iHelp].selected;
        showHelp(buttons[iHelp].selected, buttons[prevMode].help);
        mode = prevMode;
        break;
      case iImage: // Switch image
        // With 13 names, index 12 wraps to 0.
        if (curImage < (images.size()-1)) {
          curImage++;
        } else { 
          curImage = 0;
        }    
        imgSource.img = images.get(curImage); 
        mode = prevMode; 
        fft.fftChanged = true;
        break;

        // Picking image on/off
      case iPick: 
        // While help is open, the import buttons show their help instead of launching the camera
        // or gallery.
        if (!buttons[iHelp].selected) {
          mode = prevMode; 
          pickImage();
        } else showHelp(buttons[iHelp].selected, buttons[iPick].help);
        break;
      case iCam: 
        if (!buttons[iHelp].selected) {
          mode = prevMode; 
          takePhoto();
        } else showHelp(buttons[iHelp].selected, buttons[iCam].help);
        break;
      case iLike: 
        mode = prevMode; 
        rateApp();
        break; // rate this app
      } // case
    } // if !inDrag

    // Special case, when k-Space mode is spikes, make some :-)
    if (modeKspace == iSpike && !inDrag) {
      // getX and getY return -1 outside the drawn square, and such a release adds no spike.
      int h = size/2;
      int x = imgKspace.getX(mouseX);
      int y = imgKspace.getY(mouseY);
      if (x >= 0 && y >= 0) {
        println("Spike added at: ", x, y);
        // Points on the outer edge of the grid are excluded.
        if (x > 0 && x < size-1 && y > 0 && y < size-1) {
          // Undoes the display's half-size swap. With size 256, a tap at column 10 becomes 138 and
          // one at 200 becomes 72, so the spike is stored in unshifted spectrum coordinates at the
          // spot the view shows.
          if (x >= h) x -= h; else x += h;
          if (y >= h) y -= h; else y += h;
          // The base amplitude 2e6 is later multiplied by the spike parameter in addSpikes.
          spikes.add(new spike(x, y, 2e6f));
          fft.fftChanged = true;
        }
      }
    }
    inDrag = false;
  } 

  public void mouseDragged() {
    // Beyond 20 px from the press the gesture counts as a drag: no command runs on release and the
    // long-press highlight stops.
    if (dist(mouseX, mouseY, downX, downY) > 20) {
      inDrag = true;
      buttons[mode].down = false;
    }
    if (sldDown) {        
      // setValMouse returns true only when the integer value changed, so small moves do not
      // restart the FFT.
      if (sld.setValMouse(mouseX)) {    
        parameters[modeKspace].valueX = sld.val; 
        fft.fftChanged = true;
      }
    }  
    if (destDown) {
      switch(modeView) {
      case iWW: 
        // Example: from WW 4096, moving 50 px right gives 3596; moving 20 px down raises WL by
        // 200.
        imgDest.WW = -mouseX*10 + downValX; 
        imgDest.WL = mouseY*10 - downValY; 
        imgDest.changed = true; 
        break;
      case iZoom: 
        // Zoom grows by the sum of the x and y movement, so dragging right or down enlarges the
        // image.
        imgDest.zoom = mouseX - downValX + mouseY-downValY; 
        imgDest.changed = true; 
        break;
      case iPan:  
        imgDest.panX = mouseX - downValX; 
        imgDest.panY = mouseY - downValY; 
        imgDest.changed = true; 
        break;
      case iSettings:  
        // Example: starting from slider value 40, a drag 100 px right and 50 px down gives 40 + 15
        // = 55, clamped to the slider range.
        sld.setVal(parseInt(mouseX*0.1f - downValX + mouseY*0.1f - downValY)); 
        parameters[modeKspace].valueX = sld.val; 
        fft.fftChanged = true; 
        break;  
      }
    }
    if (kspaceDown) {
      switch(modeView) {
      case iWW: 
        imgKspace.WW = -mouseX*10 + downValX; 
        imgKspace.WL = mouseY*10 - downValY; 
        imgKspace.changed = true; 
        break;
      case iZoom: 
        imgKspace.zoom = mouseX - downValX + mouseY-downValY; 
        imgKspace.changed = true; 
        break;
      case iPan:  
        imgKspace.panX = mouseX - downValX; 
        imgKspace.panY = mouseY - downValY; 
        imgKspace.changed = true; 
        break;
      case iSettings:  
        sld.setVal(parseInt(mouseX*0.1f - downValX + mouseY*0.1f - downValY)); 
        parameters[modeKspace].valueX = sld.val; 
        fft.fftChanged = true; 
        break;  
      }
    }
  } 

  // ----------------------------------------------------------------
  // OS specific functions (vibrate, rate, &c.)
  public void vibrate(int n) {
    // Duration is in milliseconds; uses the vibrator service of the hosting activity.
    Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(n);
  }

  public void rateApp()
  {
    // Opens the store listing for this package. If no app handles that scheme, the catch opens a
    // web page for the same package instead.
    Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
      Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(goToMarket);
    } 
    catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW, 
        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
    }
  } 

  // ----------------------------------------------------------------
  // Image pick functions
  public void takePhoto() {
    // Without an output location, the camera returns a small thumbnail in the result extras under
    // "data", which onActivityResult reads.
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    startActivityForResult(camera, REQUEST_PHOTO);
  }

  public void pickImage() {
    // The scale, output and aspect extras ask the picker for a square 256 px result.
    // onActivityResult reads the chosen content URI instead, and resizeImage does the cropping.
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    intent.setType("image/*");
    intent.putExtra("scale", true);
    intent.putExtra("outputX", 256);
    intent.putExtra("outputY", 256);
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("return-data", true);
    startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
  }

  // Handling in and out data
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only prepares imgPick and sets imgSelected; draw applies the new picture on its next frame.
    if (requestCode == REQUEST_PHOTO && 
      resultCode == RESULT_OK) {
      // Camera result: the bitmap comes from the intent extras.
      bmpPick = (Bitmap)(data.getExtras().get("data"));
      imgRaw = new PImage(bmpPick);               // Convert to PImage
      resizeImage();
    }

    // Gallery result: the full picture is decoded from the returned content URI.
    if (requestCode == REQUEST_IMAGE_GALLERY && 
      resultCode == RESULT_OK && 
      null != data) {
      try {
        Uri selectedImage = data.getData();
        InputStream imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
        bmpPick = BitmapFactory.decodeStream(imageStream);
        imageStream.close();
        imgRaw = new PImage(bmpPick);               // Convert to PImage
        resizeImage();
      } 
      catch (IOException e) {
        // A failed read leaves the current source image in place.
        imgSelected = false;
      }
    }
  }

  // ----------------------------------------------------------------
  // Image handling
  private void resizeImage() {
    // Centre-crops the largest square and scales it to 256 by 256. Example: a 640 by 480 picture
    // copies columns 80 to 559 at full height.
    int w = imgRaw.width;
    int h = imgRaw.height ;
    if (imgPick == null) {   // Create imgPick with proper size if needed
      imgPick = createImage(256, 256, RGB);
    } 

    if (w>h)                                           // wider than high
      imgPick.copy(imgRaw,(w-h)/2, 0, h, h, 0, 0, 256, 256);  
    else
      imgPick.copy(imgRaw, 0,(h-w)/2, w, w, 0, 0, 256, 256); 
    // The gray filter makes all channels equal, so readPixels' use of the green channel takes the
    // brightness.
    imgPick.filter(GRAY);
    imgSelected = true;
  }

  // ----------------------------------------------------------------
  // reconstruct thread
  public void reconstruct_thread() {
    // Runs on its own thread, started by draw through thread(). It works only on the fft arrays
    // and flags and leaves the display arrays to draw.
    fft.count++;
    int a = millis();
    println("FFT number: ", fft.count);
    // JTransforms transforms data in place as rows of interleaved real and imaginary values. The
    // spectrum is unshifted, so the low frequencies sit at the four corners.
    fft.fft_2D.complexForward(fft.data);      
    // The timer restarts here, so the printed time covers only the k-space edits.
    a = millis(); 
    // The order of edits matters. Noise comes first, after midline takes its noise-free snapshot.
    // Spikes and skipped lines follow. The shutters then clear everything outside the chosen
    // region, and motion last moves the surviving rows.
    fft.addNoise();   
    fft.addSpikes(); 
    fft.skipLines(); 
    fft.applyShutter();
    fft.addMotion(); 
    println("FFT: K-space changes took: ", millis() - a, " ms");

    // Keeps a snapshot of the edited spectrum for the k-space view, because the inverse transform
    // overwrites data in place.
    fft.copy2dataInv();
    // true applies the 1/N scaling, so the result returns to the input's range of 0 to 4080.
    fft.fft_2D.complexInverse(fft.data, true);
    // fftFinished is set before the changed flags, and draw checks it first, so the copies are
    // made before the repaint.
    fft.fftFinished = true;
    imgDest.changed = true;
    imgKspace.changed = true;
  }

  // ----------------------------------------------------------------
  // Initialisation of arrays
  public void initParameters() {
    // Arguments are min, max, default and scale; modes without a parameter keep a null slot.
    parameters = new Parameter[35];
    // Scan percentage defaults to 100, a full scan.
    parameters[iPerc]    = new Parameter(0, 100, 100, 0.1f);
    parameters[iHalf]    = new Parameter(0, 100, 0, 0.1f);
    parameters[iShutIn]  = new Parameter(0, 100, 0, 0.1f);
    parameters[iShutOut] = new Parameter(0, 100, 0, 0.1f);
    parameters[iNoise]   = new Parameter(0, 100, 0, 0.1f);
    parameters[iMotion]  = new Parameter(0, 100, 0, 0.1f);
    // A skip factor of 1 keeps every line; skipLines acts only above 1.
    parameters[iSkip]  = new Parameter(1, 10, 1, 0.1f);
    parameters[iTreshold]= new Parameter(0, 100, 25, 0.1f);
    parameters[iImage]   = new Parameter(0, 1, 0, 10f);
    parameters[iSpike]   = new Parameter(0, 100, 25, 1f);
    parameters[iHann]   = new Parameter(0, 100, 0, 0.1f);
    parameters[iView]   = new Parameter(0, 100, 0, 0.1f);


    // Modes without a button keep a null slot.
    buttons = new RButton[35];
    // Contral
    buttons[iHelp]       = new RButton(0, 0, tS, tS, "Menu", "help");
    // Exit button
    buttons[iExit]       = new RButton(width-tS, 0, tS, tS, "Exit", "close");  
    // left buttons
    buttons[iWW]         = new RButton(0, tS*1, tS, tS, "Window width & level", "wwl", "general");
    // The view modes fill rows 1 to 4 of the left column.
    buttons[iZoom]     = new RButton(0, tS*2, tS, tS, "Zoom", "zoom", "general");
    buttons[iPan]      = new RButton(0, tS*3, tS, tS, "Pan", "pan", "general");
    buttons[iSettings]   = new RButton(0, tS*4, tS, tS, "Settings", "settings", "general");
    // Import section
    buttons[iCam]        = new RButton(0, height-tS*5, tS, tS, "Take photo", "camera", "import"); 
    buttons[iPick]       = new RButton(0, height-tS*4, tS, tS, "Select from gallery", "gallery", "import"); 
    buttons[iImage]      = new RButton(0, height-tS*3, tS, tS, "Select image", "image", "import"); 
    // General
    buttons[iReset]      = new RButton(0, height-tS*2, tS, tS, "Reset", "reset");
    buttons[iPlay]       = new RButton(0, height-tS*1, tS, tS, "Play", "play");  
    // right buttons
    buttons[iPerc]       = new RButton(width-tS, tS*1, tS, tS, "Scan percentage", "perc");
    buttons[iHalf]        = new RButton(width-tS, tS*2, tS, tS, "Half scan", "half");
    buttons[iShutOut]    = new RButton(width-tS, tS*3, tS, tS, "K-space shutter", "outer");
    buttons[iShutIn]     = new RButton(width-tS, tS*4, tS, tS, "Inner shutter", "inner");
    buttons[iHann]       = new RButton(width-tS, tS*5,  tS, tS, "Hanning filter", "hanning");
    buttons[iNoise]      = new RButton(width-tS, tS*6,  tS, tS, "Noise", "noise");
    buttons[iMotion]     = new RButton(width-tS, tS*7,  tS, tS, "Motion", "motion");
    buttons[iSpike]      = new RButton(width-tS, tS*8,  tS, tS, "Spikes", "spike");
    buttons[iSkip]       = new RButton(width-tS, tS*9,  tS, tS, "Skip K-spacelines", "skip");
    buttons[iLike]       = new RButton(width-tS, height-tS*2, tS, tS, "Menu", "thumb");
    // Default button selected
    buttons[iWW].selected = true;
    buttons[iPerc].selected = true;
    // Start values for the deselect logic in mouseReleased, matching the two buttons lit above.
    prevViewMode = iWW;    // first active button
    prevKspaceMode = iPerc;// first active button
  }


  // ----------------------------------------------------------------
  // SubClass FFT holds image (and K-space ) arrays and some handy functionality
  public class Mfft {
    FloatFFT_2D fft_2D;   // this is the FFT object
    /**
     * Rows of interleaved complex values, with [row][2*col] the real part and [row][2*col+1] the
     * imaginary part. Holds the image before the forward FFT, the spectrum during the edits and
     * the reconstruction afterwards.
     */
    float [][] data;      // data from image (K-space and image data)
    /**
     * Edited spectrum, copied by the thread just before the inverse FFT.
     */
    float [][] dataInv;   // ... inverted = after k-space transformation
    /**
     * dataInv with both halves swapped and rows exchanged for columns, ready for writePixels.
     */
    float [][] dataKspace; //  conceptual K-space (data points)
    /**
     * Copy of the reconstruction made by draw, so a later run can overwrite data while the view
     * repaints from this copy.
     */
    float [][] dataImage; // and a data array to copy the data for image 
    /**
     * Weights indexed 0 to size-1 by position within the scanned range; applyShutter multiplies by
     * 1 - weight*strength.
     */
    float [] hanning;     // hanning window
    /**
     * Column 0 holds the real part of data's first row before noise; addNoise writes it and
     * drawCurve plots it.
     */
    float [][] midline;   // A few of the center lines, for graph


    int size;      // size of image array
    int count = 0; // fft counter
    /**
     * 200 row indices, one per motion step; addMotion uses 2 times the motion value of them, which
     * is 200 at value 100.
     */
    int [] motionRandom = new int[200];
    /**
     * fftChanged requests a run, fftBusy blocks a second one and fftFinished tells draw to copy
     * the results.
     */
    boolean fftChanged = true;  // when true, thread will run
    boolean fftBusy = false;    // true when thread busy
    boolean fftFinished = false;// true when thread finished

    Mfft(int _size) {
      size = _size;
      // FloatFFT_2D works on size rows of size complex columns, hence the inner arrays of 2*size
      // floats.
      fft_2D = new FloatFFT_2D(size, size);
      data = new float[size][size*2];
      dataInv = new float[size][size*2];
      dataKspace = new float[size][size*2];
      dataImage = new float[size][size*2];
      hanning = new float[size];    
      midline = new float[size][10];

      // The first 20% of the window is zero, then a raised cosine climbs to 1. With size 256: c =
      // 51, the weight is 0 at 51, about 0.5 at 153 and nearly 1 at 255.
      int c  = parseInt(size*0.2f);      // hanning initial curve
      for (int i=0; i<c; i++) {
        hanning[i] = 0.0f;
      }
      for (int i=c; i<size; i++) {
        hanning[i] = 1.0f - 0.5f*(1.0f+cos(PI*(i-c)/(size-c)));
      }
      // Motion rows are drawn once here, so the same rows move on every run.
      generateMotion();
    } 

    /**
     * Rejection sampling keeps rows within 0.47 of the size from the centre; for 256 that is 7.68
     * to 248.32, so the values are 8 to 248.
     */
    public void generateMotion() {
      // generate random motion, for repetability 
      for (int n=0; n< 200; n++) {
        int v = parseInt(random(size));
        while (v < (size/2 - size*0.47f) || v > (size/2 + size*0.47f)) 
          v = parseInt(random(size));
        motionRandom[n] = v;
      }
    }

    /**
     * Adds uniform noise to every real and imaginary value. Example: noise value 10 gives 50000,
     * so each value shifts by an amount in [-25000, 25000).
     */
    public void addNoise() {
      // Add noise  
      for (int y=0; y<size; y++) {
        // The first row is copied before the noise, so the plotted curve shows the noise-free
        // spectrum.
        midline[y][0] = data[0][y*2];
      }
      int noise = parameters[iNoise].valueX*5000;
      for (int x=0; x<size; x++) {
        for (int y=0; y<size; y++) {
          data[x][y*2] = data[x][y*2] + random(noise) - noise/2;
          data[x][y*2+1] = data[x][y*2+1] + random(noise) - noise/2;
        }
      }
    }

    /**
     * Zeroes rows that a skip factor would not acquire, counting up from row 0 and down from the
     * wrap-around end, so sampling stays symmetric around the zero frequency. Example with skip 2:
     * rows 0, 2, ..., 126 and 128, 130, ..., 254 are kept. Zeroed rows get imaginary 0, not the
     * 0.1 marker.
     */
    public void skipLines() {
      int skip = parameters[iSkip].valueX;
      if (skip > 1) {
        for (int x=0; x<size/2; x++) {
          if (x % skip > 0) {
            for (int y=0; y<size; y++) {
              data[x][y*2] = 0.0f;
              data[x][y*2+1] = 0.0f;
            }
          }
        }
        for (int x=size-1; x>=size/2; x--) {
          if ( (size - x) % skip > 0) {
            for (int y=0; y<size; y++) {
              data[x][y*2] = 0.0f;
              data[x][y*2+1] = 0.0f;
            }
          }
        }
      }
    }

    /**
     * Overwrites one real value per spike with -v times the spike parameter; value 25 gives -5e7.
     * Row comes from y and column from x, which together with the transposition in copy2dataKspace
     * shows the spike where it was tapped.
     */
    public void addSpikes() {
      for (spike sp : spikes) {
        data[sp.y][sp.x*2] = -sp.v * parameters[iSpike].valueX ;
      }
    }

    /**
     * Each step moves row x into row x-5 and marks row x as removed. The clamp keeps x-5 at 0 or
     * above.
     */
    public void addMotion() {
      int a = parameters[iMotion].valueX*2;
      int bP = 5;           // borderlijn plus
      for (int n=0; n<a; n++) {
        int x = motionRandom[n];
        if (x < bP) x = bP;
        for (int y=0; y<size; y++) {
          data[x-bP][y*2] = data[x][y*2]; 
          data[x-bP][y*2+1] = data[x][y*2+1]; 
          data[x][y*2] = 0.0f; 
          data[x][y*2+1] = 0.1f; 
        }
      }
    }

    public void applyShutter() {
      // Examples for size 256: scan 100 gives perc 128, every row of each half. Half scan 50 gives
      // halfscan 64. Outer shutter 0 gives 181, beyond the farthest point of a quadrant (about
      // 179), so nothing is cut; outer shutter 50 gives 90.
      int perc = parseInt(parameters[iPerc].valueX*size/200.0f);
      int halfscan = (100-parameters[iHalf].valueX)*size/200;
      float hann = parameters[iHann].valueX/100.0f;
      int half = size/2;
      int shutter = (100-parameters[iShutOut].valueX)*size/141;
      // The inner shutter removes points closer than this to their corner; 0 removes none.
      int shutterIn = parameters[iShutIn].valueX*size/141;
      int max = min(shutter, perc);
      // Quadrant 1 perc->size/2, size/2->0
      for (int x=0; x<half; x++) {
        // Quadrant 1 measures distance from corner (0,0), the zero frequency of the unshifted
        // spectrum. Each other quadrant uses its own corner, so the shutters form circles around
        // the low frequencies.
        for (int y=0; y<half; y++) {
          int distOuter = (int) dist(0, 0, x, y);
          // Half scan: rows above halfscan are filled from the point mirrored through the origin,
          // with the imaginary part negated, following the symmetry of a real image's spectrum.
          // Quadrants 1 and 3 run before 2 and 4, so the mirrored values are read before those
          // quadrants are shuttered.
          if (x > halfscan) {
            int x2 = size - x;    //for half scan
            int y2 = size - y;    
            // Skips mirrors that would fall on index size, which is out of range, or on index
            // size-1.
            if (x2<(size-1) && y2<(size-1)) {
              data[x][y*2] = data[x2][y2*2];
              data[x][y*2+1] = - data[x2][y2*2+1];
            }
          }

          // Keeps points in the ring between the two shutters and within perc rows, and weights
          // them by the Hanning curve spread over 0..perc. Example: strength 0 leaves values
          // unchanged; strength 100 with perc 128 scales row 64 by about 1 - 0.30 = 0.70.
          if (distOuter <= shutter && distOuter >= shutterIn && x <= perc) {
            data[x][y*2]   *= (1.0f - hanning[parseInt(map(x, 0, perc, 0, 255))]*hann);
            data[x][y*2+1] *= (1.0f - hanning[parseInt(map(x, 0, perc, 0, 255))]*hann);
          } else {
            // Everything else is removed: real 0 and imaginary 0.1, the value that writePixels
            // paints in the marker colour.
            data[x][y*2] = 0.0f; 
            data[x][y*2+1] = 0.1f;
          }
        }
      }

      // Quadrant 2 size/2->size, size/2->0
      for (int x=half; x<size; x++) {
        for (int y=0; y<half; y++) {
          // Corner (size-1, 0) is this quadrant's low-frequency point.
          int distOuter = (int)dist(size-1, 0, x, y);
          // size-x counts rows from the wrap-around edge, so perc applies symmetrically. The
          // Hanning index runs from 0 at x = size to 255 at x = size-perc.
          if (distOuter <= shutter && distOuter >= shutterIn && (size-x) <= perc) {
            data[x][y*2]   *= (1.0f  - hanning[(int)map(x, size, size-perc, 0, 255)]*hann);
            data[x][y*2+1] *= (1.0f  - hanning[(int)map(x, size, size-perc, 0, 255)]*hann);
          } else {
            data[x][y*2] = 0.0f; 
            data[x][y*2+1] = 0.1f;
          }
        }
      }

      // Quadrant 3 perc->size/2, size/2->size
      for (int x=0; x<half; x++) {
        for (int y=half; y<size; y++) {
          // Corner (0, size-1) for quadrant 3.
          int distOuter = (int)dist(0, size-1, x, y);
          // Same half-scan mirror as in quadrant 1.
          if (x > halfscan) {
            int x2 = size - x;    //for half scan
            int y2 = size - y;    
            if (x2<(size-1) && y2<(size-1)) {
              data[x][y*2] = data[x2][y2*2];
              data[x][y*2+1] = - data[x2][y2*2+1];
            }
          }
          if (distOuter <= shutter && distOuter >= shutterIn && x <= perc) {
            data[x][y*2]   *= (1.0f - hanning[parseInt(map(x, 0, perc, 0, 255))]*hann);
            data[x][y*2+1] *= (1.0f - hanning[parseInt(map(x, 0, perc, 0, 255))]*hann);
          } else {
            data[x][y*2] = 0.0f; 
            data[x][y*2+1] = 0.1f;
          }
        }
      }

      // Quadrant 4 size/2->size, size/2->size
      for (int x=half; x<size; x++) {
        for (int y=half; y<size; y++) {
          // Corner (size-1, size-1) for quadrant 4, with the same row limit and weighting as
          // quadrant 2.
          int distOuter = (int)dist(size-1, size-1, x, y);
          if (distOuter <= shutter && distOuter >= shutterIn && (size-x) <= perc) {
            data[x][y*2]   *= (1.0f  - hanning[(int)map(x, size, size-perc, 0, 255)]*hann);
            data[x][y*2+1] *= (1.0f  - hanning[(int)map(x, size, size-perc, 0, 255)]*hann);
          } else {
            data[x][y*2] = 0.0f; 
            data[x][y*2+1] = 0.1f;
          }
        }
      }
    }

    /**
     * Element-wise copy, so dataInv keeps its own storage while data is transformed back.
     */
    public void copy2dataInv() {
      // Copy data to dataInv
      for (int x=0; x<size; x++) {
        for (int y=0; y<size*2; y++) {
          dataInv[x][y] = data[x][y];
        }
      }
    } 

    /**
     * Called by draw after a run; the reconstruction view repaints from this copy.
     */
    public void copy2dataImage() {
      // Copy data to dataImage
      for (int x=0; x<size; x++) {
        for (int y=0; y<size*2; y++) {
          dataImage[x][y] = data[x][y];
        }
      }
    } 

    /**
     * Swaps the two halves in both directions, putting the zero frequency in the centre, and
     * writes rows of dataInv as columns of dataKspace. Example with size 256: index 0 takes from
     * 128 and index 200 from 72. writePixels reads [column][row], so the displayed pixel (a, b)
     * shows dataInv at row shift(b), column shift(a).
     */
    public void copy2dataKspace() {
      // Copy inverted data again to K-space data points
      for (int x=0; x<size; x++) {
        for (int y=0; y<size; y++) {
          int x2, y2;
          if (x<size/2) 
            x2 = x + size/2; 
          else 
            x2 = x - size/2;
          if (y<size/2) 
            y2 = y + size/2; 
          else 
            y2 = y - size/2;
          dataKspace[y][x*2] = dataInv[x2][y2*2];
          dataKspace[y][x*2+1] = dataInv[x2][y2*2+1];
        }
      }
    } 

    /**
     * Swaps halves without transposing, moving interleaved pairs by size floats (half a row)
     * within each row.
     */
    public void copy2dataKspaceOLD() {
      // Copy inverted data again to K-space data points
      for (int x=0; x<size; x++) {
        for (int y=0; y<size*2; y++) {
          int x2, y2;
          if (x<size/2) 
            x2 = x + size/2; 
          else 
            x2 = x - size/2;
          if (y<size) 
            y2 = y + size; 
          else 
            y2 = y - size;
          dataKspace[x][y] = dataInv[x2][y2];
        }
      }
    } 
  }
  // END OF MFFT CLASS ---------------------------------------------------- 

  // ----------------------------------------------------------------
  // Subclass for images 
  public class MImage {
    /**
     * One gray colour per window step; writeLut fills it and writePixels indexes it with values
     * scaled to 0..4095.
     */
    int [] lut = new int[4096];
    public PImage img;
    /**
     * Window restored by reset; set by the two-argument writeLut.
     */
    float defWL, defWW; // general defaults
    /**
     * x, y, w and h give the on-screen viewport; zoom is the side of the drawn square in pixels
     * and pan shifts that square.
     */
    float panX=0, panY=0, x, y, w, h, zoom; // Position &C.
    float WW = 4096, WL = 2048; // Window width and level
    /**
     * Data range that writePixels maps onto LUT indices; it may be given in reversed order.
     */
    float min = 0, max = 4096;  // Minimum and maximum values
    /**
     * Set whenever the look or the data changes; draw repaints and clears it.
     */
    boolean changed = false;


    // Create empty image
    MImage(int _size, float _x, float _y, float _w, float _h) {
      img = createImage(_size, _size, RGB);
      x = _x;       // Place in UI
      y = _y;
      w = _w;       // Sixe of place in UI
      h = _h;
      // MImage has no size field, so this writes the sketch's size, which all MImage methods and
      // the spike code share.
      size = _size;
      // Zoom starts at the viewport height; setup replaces it with the width in landscape, and
      // reset uses the smaller side.
      zoom = _h;
    }

    MImage(String _filename, float _x, float _y, float _w, float _h) {
      // The loop after this line blocks until the asynchronous load reports a width.
      img = requestImage(_filename);               //Load image
      while (img.width == 0) delay(50);            // wait for image load
      x = _x;                                      // Place in UI
      y = _y;
      w = _w;                                      // Size of place in UI
      h = _h;
      // The image width becomes the shared size; readPixels and writePixels then walk size by size
      // pixels.
      size = img.width;
      zoom = _h;
    }
    // Assign PImage
    MImage(PImage _image, float _x, float _y, float _w, float _h) {
      img = _image;                                // Assign
      while (img.width == 0) delay(50);            // wait for image load
      x = _x;                                      // Place in UI      
      y = _y;
      w = _w;                                      // Size of place in UI
      h = _h;
      size = img.width;
      zoom = _h;
    }

    //------------------------------------------------------------------
    // Data functions

    // Reset (pan, zoom and contrast)
    private void reset() {
      // Restores the view defaults; zoom takes the smaller viewport side so the whole square fits.
      panX = 0;
      panY=0; 
      zoom=h; 
      if (w < h) zoom=w; //  adjust for portrait or landscape
      WL=defWL;           //restore defaults
      WW=defWW;
    }

    // Read pixels to float array
    private void readPixels(float [][]  _array) {
      // The green channel times 16 (range 0..4080) becomes the real part of _array[x][2y] and the
      // imaginary part is 0, so the first index is the image column. writePixels uses the same
      // order, so the reconstruction appears upright.
      img.loadPixels();
      for (int x=0; x<size; x++) {
        for (int y=0; y<size; y++) {
          _array[x][y*2] = green(img.pixels[y*size + x])*16; // green channel scaled by 16
          _array[x][y*2+1] = 0.0f;
        }
      }
      img.updatePixels();
    }

    // Write LUT (look up table) and set defaults 
    private void writeLut (float _ww, float _wl) {
      // Sets the window and stores it as the default for reset before building the table.
      WW = _ww; 
      WL = _wl; 
      defWW = WW; 
      defWL = WL; 
      writeLut();
    }

    // Write LUT (look up table)
    private void writeLut () {
      // Create lut with window and level
      float ww = WW/16.0f;
      // Window values are in data units of 16 per gray level, so dividing by 16 brings them to
      // 0..255. Index i maps linearly from wl - ww/2 to wl + ww/2, and color() clamps to 0..255.
      // Example: WW 4096 with WL 2048 runs from black at 0 to white at 4095; with WL 1024 the ramp
      // starts at -64, so the lowest quarter is black.
      float wl = WL/16.0f;
      for (int i=0; i < 4095; i++) {
        int c = parseInt(map(i, 0, 4095, wl-(ww/2), wl+(ww/2)));
        lut[i] = color(c, c, c);
      }
    }

    // Write pixels to image
    private void writePixels(float[][] _array, float _min, float _max) {
      min = _min; 
      max = _max; 
      writePixels(_array);
    }
    // Write pixels to image  
    private void writePixels(float[][] _array) {

      // loadPixels and updatePixels bracket direct writes to the pixel array.
      img.loadPixels();

      for (int x=0; x<size; x++) {
        for (int y=0; y<size; y++) {
          // Maps the real part from min..max onto LUT indices, capped at 4079. Example for the
          // image: 2040 with range 0..4096 gives index 2039.
          int c=constrain(parseInt(map(_array[x][y*2], min, max, 0, 4095)), 0, 4079); 
          img.pixels[y*size + x] = lut[c];
          // Exact float comparison against the 0.1f written by applyShutter and addMotion;
          // skipLines writes 0, so skipped rows keep their gray.
          if (_array[x][y*2+1] == 0.1f) img.pixels[y*size + x] = color(0xff163766); // mark removed k-space points
        }
      }
      img.updatePixels();
    }

    //------------------------------------------------------------------
    // Functions for show() image

    // Show, we want is it square?
    private void show() {

      // Draws the image as a square of side zoom, centred across the shorter dimension, offset by
      // pan and clipped to the viewport. Example: a landscape viewport 800 by 600 at (0,0) with
      // zoom 600 and no pan draws a 600 by 600 square at (100, 0).
      pushStyle();
      clip(x, y, w, h);                                               // Cut to exact size
      fill(colHeader);
      rect(x, y, w, h);
      float dS, dX, dY;
      if (w > h) {
        dS = zoom;  
        dX = x+panX+(w-h)/2+(h-zoom)/2;
        dY = y+panY+(h-zoom)/2;
      } else {
        dS = zoom; 
        dX = x+panX+(w-zoom)/2;
        dY = y+panY+(h-w)/2+(w-zoom)/2;
      }
      image(img, dX, dY, dS, dS);
      noClip();
      popStyle();
    }

    // Show graph
    public void drawCurve() {
      // Plots column 0 of fft.midline across the viewport: the signed value, then its magnitude
      // and negative magnitude as an envelope. aw shifts the index by half the size so the zero
      // frequency is in the middle; the vertical range is ten times min..max.
      pushStyle();
      clip(x, y, w, h);          // Cut to exact size
      strokeWeight(1);
      stroke(colText);
      int aw = 0 ; 
      for (int i=0; i<size-1; i++) { // middle line
        if (i < size/2) aw = i + size/2; 
        else aw = i - size/2;
        if (aw < size) {
          float x1 = map(i, 0, size, x, x+w);
          float x2 = map(i+1, 0, size, x, x+w); // 256 hard coded
          if (aw >=256) aw -=size; // correction for image centering
          float y1 = map(fft.midline[aw][0], min*10, max*10, y, y+h);
          aw++; if (aw >=256) aw -=size;
          float y2 = map(fft.midline[aw][0], min*10, max*10, y, y+h);
          line(x1, y1, x2, y2);
        }
      }
      for (int i=0; i<size-1; i++) {   // upper line
        if (i < size/2) aw = i + size/2; 
        else aw = i - size/2;
        if (aw < size) {
          float x1 = map(i, 0, size, x, x+w);
          float x2 = map(i+1, 0, size, x, x+w); // 256 hard coded
          if (aw >=256) aw -=size; // correction for image centering
          float y1 = map(abs(fft.midline[aw][0]), min*10, max*10, y, y+h);
          aw++; if (aw >=256) aw -=size;
          float y2 = map(abs(fft.midline[aw][0]), min*10, max*10, y, y+h);
          line(x1, y1, x2, y2);
        }
      }
      for (int i=0; i<size-1; i++) {   // lower line
        if (i < size/2) aw = i + size/2; 
        else aw = i - size/2;
        if (aw < size) {
          float x1 = map(i, 0, size, x, x+w);
          float x2 = map(i+1, 0, size, x, x+w); // 256 hard coded
          if (aw >=256) aw -=size; // correction for image centering
          float y1 = map(-abs(fft.midline[aw][0]), min*10, max*10, y, y+h);
          aw++; if (aw >=256) aw -=size;
          float y2 = map(-abs(fft.midline[aw][0]), min*10, max*10, y, y+h);
          line(x1, y1, x2, y2);
        }
      }

      noClip();
      popStyle();
    }

    //--------------------------------------------------------------------
    // Inquiry function for cursor hit

    // Get the real X in 0..size based on current view
    public int getX(float _mouseX) {
      // Inverts the placement used by show: maps the mouse from the drawn square [dX, dX+zoom] to
      // 0..size-1 and returns -1 at or beyond its edges. Example: dX 100, zoom 500 and mouse 350
      // give 127.5, returned as 127.
      float dS, dX, val;
      if (w > h) {
        dS = zoom;  
        dX = x+panX+(w-h)/2+(h-zoom)/2;
      } else {
        dS = zoom; 
        dX = x+panX+(w-zoom)/2;
      }
      val = map(_mouseX, dX, dX+dS, 0, size-1);
      if (val > 0 && val < size) 
        return parseInt(val); 
      else 
        return -1;
    }

    // Get the real Y in 0..size based on current view
    public int getY(float _mouseY) {
      // Vertical counterpart of getX, using the same offsets as show.
      float dS, dY, val;
      if (w > h) {
        dS = zoom;  
        dY = y+panY+(h-zoom)/2;
      } else {
        dS = zoom; 
        dY = y+panY+(h-w)/2+(w-zoom)/2;
      }
      val = map(_mouseY, dY, dY+dS, 0, size-1);
      if (val > 0 && val < size) 
        return parseInt(val); 
      else 
        return -1;
    }

    // Is the cursor in me?
    public boolean hit() { 
      // Strict bounds: a point exactly on the border is not a hit.
      boolean hit = false;
      if (mouseX > x && mouseX < x+w && 
        mouseY > y && mouseY < y+h)
        hit = true; 
      return hit;
    }
  }
  // END OF MIMAGE CLASS ---------------------------------------------------- 

  // Subclass for buttons 
  public class RButton {
    /**
     * down is set while the button is pressed; durOn counts the frames it has been held.
     */
    boolean enabled = true, selected=false, down=false;
    int durOn = 0;          
    float x, y, w, h;      // Position, size
    String label;
    /**
     * The ID also names the icon asset btn_<ID>.png.
     */
    String ID;
    /**
     * Anchor that showHelp appends to the help page address.
     */
    String help;
    PImage icon;

    // Button with the ID as help topic
    RButton(float _x, float _y, float _w, float _h, String _label, String _ID) {
      x=_x; 
      y=_y; 
      w=_w; 
      h=_h;
      ID = _ID;
      icon = loadImage("btn_"+ID+".png");
      while (icon.width == 0) delay(10);            // wait for icon load
      label=_label; 
      help = _ID;
      enabled=false; 
      selected=false;
    }
    /**
     * Same as the first constructor but with a separate help topic, so several buttons can share
     * one help section.
     */
    RButton(float _x, float _y, float _w, float _h, String _label, String _ID, String _help) {
      x=_x; 
      y=_y; 
      w=_w; 
      h=_h;
      ID = _ID;
      icon = loadImage("btn_"+ID+".png");
      while (icon.width == 0) delay(10);            // wait for icon load
      label=_label; 
      help = _help;
      enabled=false; 
      selected=false;
    }
    public void set() {
      enabled = !enabled;
    }
    /**
     * Long press: while down, durOn rises once per frame. Frames 11 to 19 draw a growing green
     * bar, half the height at 15. At exactly 20 the current mode's parameter returns to its
     * default, the slider follows, and in spike mode all spikes are removed. A drag or release
     * clears down, which sets durOn back to 0.
     */
    public void show() {
      pushStyle();
      if (down) {
        fill(64);
        durOn++;
        println("duron", durOn);
      } else {
        durOn = 0; 
        fill(colHeader);
      }
      rect(x, y, w, h); 
      if (selected) {
        tint(colText); 
        image(icon, x, y, h, h);
        fill(colText);
        rect(x, y, h/16.0f, h); // indicator
      } else {
        tint(192); 
        image(icon, x, y, h, h);
      }
      if (durOn > 10 && durOn < 20) {
        fill(0xff2BCB65);        
        rect(x, y, h/16.0f, h*(durOn-10)/10.0f); 
      }
      popStyle();
      // Reaches 20 once per press because durOn keeps counting. It acts on mode, the button chosen
      // in mousePressed, not on this button's own index.
      if (durOn == 20) {
        vibrate(20);
        if (parameters[mode] != null) {
          parameters[mode].reset();
          sld.val = parameters[mode].valueX;              
          if (mode == iSpike) spikes.clear();
          fft.fftChanged = true;
        }
      }
    }
    public boolean hit() {
      boolean hit = false;
      if (mouseX > x && mouseX < x+w && 
        mouseY > y && mouseY < y+h)
        hit = true; 
      return hit;
    }
  }

  public class RSlider {
    /**
     * min and max are replaced from the active Parameter whenever the k-space mode changes.
     */
    int min = 0;          // minimal
    int max = 100;        // maximal
    int val = 100;        // current value
    /**
     * Last reported value, so that setValMouse signals only real changes.
     */
    int prevVal = -1;     // prev value, to check change
    float x, y, w, h;     // place
    /**
     * p1 and p2 inset the value bar and the border; t is the margin at which the knob centre
     * stops.
     */
    float p1, p2, t;      // inner frames

    RSlider(float _x, float _y, float _w, float _h) {
      x=_x; 
      y=_y; 
      w=_w; 
      h=_h;
      p1=h/2.06f; 
      p2=h/2.03f; 
      t = h / 2.0f;      
    }

    /**
     * Maps the mouse x across the track, inset by t at each end, to min..max, with rounding and
     * clamping. Example: x 120, w 900, t 60 and mouse 600 give (600-180)/780*100, about 54, on a
     * 0..100 range.
     */
    public boolean setValMouse(float _mouseX) {
      boolean hit = false;
      val = constrain(round(map(_mouseX, x+t, x+w-t, min, max)), min, max);
      if (val != prevVal) { 
        prevVal = val; 
        hit = true;
        // Gives a short vibration at either end of the range.
        if (val == min || val == max) vibrate(15);
        lbl.set(val, "%");
      }
      return hit;
    }

    /**
     * Clamps to the current range; unlike setValMouse it always updates the label and leaves
     * prevVal untouched.
     */
    public void setVal(int _val) {
      val = constrain(_val, min, max);
      lbl.set(val, "%");
    }

    public void show() {
      pushStyle();      
      fill(colHeader);                                                         // background
      rect(x, y, w, h);
      fill(128);                                                               // border    
      rect(x+p2, y+p2, w-p2-p2, h-p2-p2, p2, p2, p2, p2);
      fill(colText);                                                           // value
      // Bar width and knob position are proportional to val within min..max.
      rect(x+p1, y+p1, map(val, min, max, 0, w-p1-p1), h-p1-p1, p1, p1, p1, p1);   
      ellipse(map(val, min, max, x+t, x+w-t), y+t, t*0.7f, t*0.7f);         //knob
      popStyle();
    }  

    public boolean hit() {
      boolean hit = false;
      if (mouseX > x && mouseX < x+w && 
        mouseY > y && mouseY < y+h)
        hit = true; 
      return hit;
    }
  }
  public class RLabel {
    /**
     * Updated from the slider on every value change.
     */
    int val;              // value
    String text = "0 %";  // dsiplay string
    String unit = "%";    // measurement unit
    float x, y, w, h;     // place  

    RLabel(float _x, float _y, float _w, float _h) {
      x=_x; 
      y=_y; 
      w=_w; 
      h=_h;
    }

    public void set(int _value, String _unit) { 
      val = _value; 
      text = str(_value) + " " + _unit;
    }

    /**
     * Rebuilds text from val and the unit field every frame, so text set by set() lasts only until
     * the next frame.
     */
    public void show() {
      text = str(val) + " " + unit;
      pushStyle();
      fill(colHeader);                                                         // background
      rect(x, y, w, h);
      fill(colText);
      myText(text, x, y + (tS/10.0f));
      popStyle();
    }  
  }

  // ----------------------------------------------------------------
  // Subclass for parameters
  class Parameter {                           // object for parameters
    /**
     * The constructor leaves minY and maxY at 0, so set with two values clamps valueY to 0.
     */
    int minX, maxX, minY, maxY, defX, defY;   // Limits and defaults 
    int valueX, valueY;                       // object values;
    /**
     * Factor that set() applies before clamping.
     */
    float scale;

    Parameter(int _MinX, int _MaxX, int _DefX, float tScale) {
      minX = _MinX; 
      maxX = _MaxX; 
      defX = _DefX; 
      scale = tScale; 
      valueX = _DefX;
    }
    /**
     * Steps by one and wraps from maxX back to minX.
     */
    public void inc() { 
      if (valueX < maxX) 
        valueX++; 
      else 
        valueX = minX;
    }
    /**
     * Example: scale 0.1 and input 555 give 55, which is then clamped to minX..maxX.
     */
    public void set(float _valueX) { 
      valueX = parseInt(scale*_valueX); 
      if (valueX < minX) valueX = minX; 
      if (valueX > maxX) valueX = maxX;
    }
    public void set(float _valueX, float _valueY) { 
      valueX = parseInt(scale*_valueX); 
      if (valueX < minX) valueX = minX; 
      if (valueX > maxX) valueX = maxX;
      valueY = parseInt(scale*_valueY); 
      if (valueY < minY) valueY = minY; 
      if (valueY > maxY) valueY = maxY;
    }
    /**
     * Restores the defaults; used by the long press on a button.
     */
    public void reset() {
      valueX = defX; 
      valueY = defY;
    }
  }
  /**
   * A spike position in unshifted spectrum coordinates (x column, y row) with its base amplitude.
   */
  class spike {
    int x, y;
    float v;

    spike(int tX, int tY, float tV) {
      x = tX;
      y = tY;
      v = tV;
    }
  }

  // ----------------------------------------------------------------
  // text with outline
  public void imageText (String _text, float _x, float _y ) {
    // Draws black copies at the four diagonal one-pixel offsets, then the text in the current
    // fill, giving an outline; pushStyle and popStyle keep the black fill from carrying over.
    pushStyle();
    fill(0);
    text(_text, _x-1, _y-1);
    text(_text, _x-1, _y+1);
    text(_text, _x+1, _y-1);
    text(_text, _x+1, _y+1);
    popStyle(); 
    text(_text, _x, _y);
  }

  public void myText (String _text, float _x, float _y ) {
    // Shifts text down by an eighth of a tile; header and label text go through here.
    text(_text, _x, _y + (tS/8.0f));
  }

  // ----------------------------------------------------------------
  // Android help page
  @Override 
    public void onStart() {
    super.onStart();

    //----------------------------------------------------------------
    // Set tS parameters
    if (width > height) 
      tS = width/16.0f;
    else
      tS = height/16.0f;

    // The web view covers the inner area between the bars, using tS computed the same way as in
    // setup.
    int x = parseInt(tS), y = parseInt(tS), w = parseInt(width-tS*2), h = parseInt(height-tS*2); 

    //----------------------------------------------------------------
    // Various code to handle web pages in Android
    super.onStart();
    act = getActivity();
    wbc  = new WebViewClient();
    webview = new WebView(act);
    // Starts hidden; showHelp switches it on and off.
    webview.setVisibility(WebView.GONE);
    webview.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
    webview.setX(x); 
    webview.setY(y);
    webview.setWebViewClient(wbc);            //avoids  redirect to chrome
    webview.getSettings().setJavaScriptEnabled(true);
    // Loads the local help page from the app assets.
    webview.loadUrl("file:///android_asset/html/help.html");    
    // The view is added to the layout that the activity finds under this fixed id.
    fl = (FrameLayout)act.findViewById(0x00001000);
    fl.addView(webview);
  } // end onStart()

  /**
   * Removes the view because the next onStart creates and adds a fresh one.
   */
  @Override 
    public void onStop() {  
    super.onStop(); 
    webview.setVisibility(WebView.GONE);
    fl.removeView(webview);
  }

  /**
   * Can be called from the animation thread, so the change is posted to the Android UI thread,
   * where views must be changed. The topic becomes the page anchor; false hides the view whatever
   * the topic.
   */
  public void showHelp(final boolean _value, final String _topic) {
    println("showHelp(): ", _value);
    act.runOnUiThread(new Runnable() {
      public void run() {
        if (_value) {
          webview.loadUrl("file:///android_asset/html/help.html#" + _topic);
          webview.setVisibility(WebView.VISIBLE);
        } else
          webview.setVisibility(WebView.GONE);
      }
    }
    );
  }

  /**
   * Entry point for running the sketch through PApplet.main, with any passed arguments appended
   * after the sketch name.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "K_Spapp" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
// END OF K_SPAPP CLASS ----------------------------------------------------
