/*
 * Lets the user load a floor-plan image, place a single or dual WiFi source on it, and run a
 * two-dimensional finite-difference time-domain simulation on a grid with one 1 cm cell per image
 * pixel. View callbacks set shared activity state: the map bitmap, router position, antenna type
 * and rotation, iteration counts and colour limit. The Simulation AsyncTask reads that state when
 * it starts, advances the E and H field arrays held in activity fields in the background, and
 * publishes progress so the UI thread can render the selected field through makePlotBitmap and
 * cmap. Field arrays, simulated time t and the walls layer persist between runs on one image and
 * are dropped only when a new image is picked. While recording, each rendered frame is saved as a
 * PNG whose name goes into giflist, and makeGIFAsync encodes those files into one GIF when the run
 * ends or is stopped.
 */
package com.jalvirel.wifisolver;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class HomeScreen extends ActionBarActivity {

	/**
	 * Every field array is indexed [x][y], sized [bitmap width][bitmap height], one cell per
	 * pixel. The E arrays hold the current step and the E*n arrays the next step, while H is
	 * updated in place. All are null until the first run allocates them, and onActivityResult
	 * nulls them again when a new image is loaded.
	 */
	float[][] Ex, Ey, Ez;  								///////////////////// DECLARE ARRAYS ///////////////////////
	float[][] Exn, Eyn, Ezn;  								
	float[][] Hx, Hy, Hz;
	/**
	 * Set to 1 wherever permittivity differs between opposite neighbours, so makePlotBitmap paints
	 * material boundaries at the top colour level. It is zeroed and rebuilt at the start of every
	 * run.
	 */
	float[][] walls;
	
	Uri imageuri; 					
	/**
	 * An AsyncTask can execute only once, so each run assigns a fresh Simulation here.
	 * stopSimulation cancels whichever instance is current.
	 */
	Simulation simTask = new Simulation();
	ShareActionProvider mShareActionProvider;
	/**
	 * Rebuilt after a run finishes or is stopped, so sharing attaches the latest plot rather than
	 * the state at menu creation.
	 */
	Intent shareIntent;
	
	boolean running = false;									// simulation running? Don't allow new task if so
	boolean canrun = false;										// input parameters are parseable?
	boolean recording = false;									// recording?    
	/**
	 * Holds file names relative to the external storage root. saveSimulation appends to it while
	 * recording, and the GIF task reads and deletes those files before clearing the list.
	 */
	ArrayList<String> giflist = new ArrayList<String>();      // arraylist to store images to go into gif
	
	int Nint = 2;												// default number of iterations
	int Nplot = 1;												// default plotting interval
	/**
	 * Plot limit parsed from the colour-axis box. makePlotBitmap saturates the colour when the
	 * squared field magnitude reaches this value.
	 */
	float max = 1.0F;
	
	int adir = 0;    // antenna orientation: 0 = Z, 1 = X, 2 = Y.
	int atype = 0;   // antenna type: 0 = single, 1 = dual.
	/**
	 * Degrees from 0 to 180, taken from the rotation bar. It sets the axis of the two dual-antenna
	 * sources both in the preview and in the source profile.
	 */
	int arot = 0;    // antenna rotation  (for dual)
	
	/**
	 * Simulated time in seconds, increased by dt on every step and kept across runs on the same
	 * image. It is zeroed only when a new image is loaded, and shown and used in file names as
	 * whole picoseconds.
	 */
	float t = 0;
	/**
	 * Colour lookup of RGB triples in the range 0..1, indexed by the 0..255 level computed in
	 * makePlotBitmap. Walls and saturated values use index 255, so the table must have at least
	 * 256 rows.
	 */
	static double[][] cmap = {{0,0,0},{0,0,0.027451},{0,0,0.058824},{0,0,0.086275},{0,0,0.11765},{0,0,0.14902},{0,0,0.17647},{0,0,0.20784},{0,0,0.23922},{0,0,0.2549},{0,0,0.27059},{0,0,0.2902},{0,0,0.30588},{0,0,0.32157},{0,0,0.34118},{0,0,0.35686},{0.0039216,0,0.37647},{0.015686,0,0.39216},{0.027451,0,0.40784},{0.039216,0,0.42353},{0.05098,0,0.44314},{0.062745,0,0.45882},{0.07451,0,0.47451},{0.086275,0,0.4902},{0.098039,0,0.5098},{0.1098,0,0.52549},{0.12157,0,0.54118},{0.13333,0,0.56078},{0.1451,0,0.57647},{0.15686,0,0.59216},{0.16863,0,0.61176},{0.18039,0,0.62745},{0.19216,0,0.64706},{0.20392,0,0.65882},{0.21569,0,0.67059},{0.22745,0,0.68627},{0.23922,0,0.69804},{0.25098,0,0.7098},{0.26275,0,0.72549},{0.27451,0,0.73725},{0.28627,0,0.75294},{0.29804,0,0.76471},{0.3098,0,0.78039},{0.32157,0,0.79216},{0.33333,0,0.80784},{0.3451,0,0.81961},{0.35686,0,0.83529},{0.36863,0,0.84706},{0.38431,0,0.86275},{0.39608,0,0.86275},{0.40784,0,0.86667},{0.41961,0,0.87059},{0.43137,0,0.87451},{0.44314,0,0.87843},{0.4549,0,0.88235},{0.46667,0,0.88627},{0.47843,0,0.8902},{0.4902,0,0.87843},{0.50196,0,0.87059},{0.51373,0,0.86275},{0.52549,0,0.8549},{0.53725,0,0.84706},{0.54902,0,0.83922},{0.56078,0,0.83137},{0.57255,0,0.82353},{0.58039,0,0.80784},{0.58824,0,0.79216},{0.59608,0,0.78039},{0.60392,0,0.76471},{0.61176,0,0.74902},{0.61961,0,0.73725},{0.62745,0,0.72157},{0.63529,0,0.7098},{0.63922,0,0.69412},{0.64314,0,0.67843},{0.65098,0,0.66275},{0.6549,0,0.65098},{0.65882,0,0.63529},{0.66667,0,0.61961},{0.67059,0,0.60392},{0.67843,0,0.59216},{0.68235,0,0.57647},{0.68627,0,0.56078},{0.69412,0,0.54902},{0.69804,0,0.53333},{0.70196,0,0.51765},{0.7098,0,0.50588},{0.71373,0,0.4902},{0.72157,0,0.47843},{0.72549,0,0.46275},{0.72941,0,0.44706},{0.73725,0,0.43529},{0.74118,0,0.41961},{0.7451,0,0.40392},{0.75294,0,0.39216},{0.75686,0,0.37647},{0.76471,0,0.36471},{0.76863,0.0039216,0.34902},{0.77647,0.011765,0.33333},{0.78039,0.019608,0.32157},{0.78824,0.027451,0.30588},{0.79216,0.031373,0.2902},{0.8,0.039216,0.27843},{0.80392,0.047059,0.26275},{0.81176,0.054902,0.25098},{0.81569,0.062745,0.23529},{0.81961,0.07451,0.21961},{0.82353,0.082353,0.20784},{0.83137,0.094118,0.19216},{0.83529,0.10588,0.17647},{0.83922,0.11373,0.16471},{0.84314,0.12549,0.14902},{0.85098,0.13725,0.13725},{0.8549,0.1451,0.12157},{0.86275,0.15686,0.10588},{0.86667,0.16863,0.090196},{0.87451,0.18039,0.078431},{0.87843,0.18824,0.062745},{0.88627,0.2,0.047059},{0.8902,0.21176,0.031373},{0.89804,0.22353,0.019608},{0.90196,0.23137,0.015686},{0.90588,0.24314,0.011765},{0.91373,0.2549,0.011765},{0.91765,0.26667,0.0078431},{0.92157,0.27451,0.0039216},{0.92941,0.28627,0.0039216},{0.93333,0.29804,0},{0.94118,0.3098,0},{0.9451,0.31765,0},{0.95294,0.32941,0},{0.95686,0.34118,0},{0.96471,0.35294,0},{0.96863,0.36078,0},{0.97647,0.37255,0},{0.98039,0.38431,0},{0.98824,0.39608,0},{0.98824,0.40392,0},{0.98824,0.41176,0},{0.99216,0.41961,0},{0.99216,0.42745,0},{0.99216,0.43529,0},{0.99608,0.44314,0},{0.99608,0.45098,0},{1,0.45882,0},{1,0.46667,0},{1,0.47451,0},{1,0.48235,0},{1,0.4902,0},{1,0.49804,0},{1,0.50588,0},{1,0.51373,0},{1,0.52157,0},{1,0.52549,0},{1,0.53333,0},{1,0.54118,0},{1,0.54902,0},{1,0.55294,0},{1,0.56078,0},{1,0.56863,0},{1,0.57647,0},{1,0.58039,0},{1,0.58824,0},{1,0.59608,0},{1,0.60392,0},{1,0.60784,0},{1,0.61569,0},{1,0.62353,0},{1,0.63137,0},{1,0.63529,0},{1,0.64314,0},{1,0.65098,0},{1,0.65882,0},{1,0.66275,0},{1,0.67059,0},{1,0.67843,0},{1,0.68627,0},{1,0.6902,0},{1,0.69804,0},{1,0.70588,0},{1,0.71373,0},{1,0.72157,0},{1,0.72941,0},{1,0.73725,0},{1,0.7451,0},{1,0.74902,0},{1,0.75686,0},{1,0.76471,0},{1,0.77255,0},{1,0.78039,0},{1,0.78824,0},{1,0.79608,0},{1,0.80392,0},{1,0.80784,0},{1,0.81569,0},{1,0.82353,0},{1,0.83137,0},{1,0.83529,0},{1,0.84314,0},{1,0.85098,0},{1,0.85882,0},{1,0.86275,0},{1,0.87059,0},{1,0.87843,0},{1,0.88627,0},{1,0.89412,0},{1,0.90196,0},{1,0.9098,0},{1,0.91765,0},{1,0.92157,0.015686},{1,0.92941,0.031373},{1,0.93725,0.05098},{1,0.9451,0.066667},{1,0.94902,0.082353},{1,0.95686,0.10196},{1,0.96471,0.11765},{1,0.97255,0.13725},{1,0.97255,0.16471},{1,0.97647,0.19608},{1,0.98039,0.22745},{1,0.98431,0.25882},{1,0.98824,0.2902},{1,0.99216,0.32157},{1,0.99608,0.35294},{1,1,0.38431},{1,1,0.41176},{1,1,0.44314},{1,1,0.47451},{1,1,0.50588},{1,1,0.53333},{1,1,0.56471},{1,1,0.59608},{1,1,0.62745},{1,1,0.6549},{1,1,0.68627},{1,1,0.71765},{1,1,0.74902},{1,1,0.78039},{1,1,0.81176},{1,1,0.84314},{1,1,0.87451},{1,1,0.8902},{1,1,0.90588},{1,1,0.92157},{1,1,0.93725},{1,1,0.95294},{1,1,0.96863},{1,1,0.98431},{1,1,1},{1,1,1},{1,1,1},{1,1,1},{1,1,1},{1,1,1},{1,1,1},{1,1,1}};
	/**
	 * Current map image; routerx and routery are in its pixel coordinates. It is replaced by the
	 * asset in onCreate, by a picked image, and by the colour-quantised copy at the start of each
	 * run. drawRouter retargets canv to a new bitmap on every draw.
	 */
	Bitmap bm = Bitmap.createBitmap(100,100,Bitmap.Config.ARGB_8888);		// original bitmap and its canvas
	Canvas canv = new Canvas(bm);
	/**
	 * Router position in bm pixels. It also sets the centre of the Gaussian source when the
	 * simulation builds its current profile.
	 */
	int routerx = 1;		// default values
	int routery = 1;
	Paint painter = new Paint();
	
	
	
	/**
	 * Wires up the spinners, loads the default map, centres the router and installs the touch and
	 * rotation listeners. Field arrays stay null until the first run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen);

		// Elsewhere the selected item text is compared with literal strings ("Ex" to "Hz",
		// "Z"/"X"/"Y", "Single"/"Double"), so the array resources must contain exactly those
		// entries.
		Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.fields, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
		Spinner antennaspinner = (Spinner) findViewById(R.id.antennaSpinner);
	    ArrayAdapter<CharSequence> antennaadapter = ArrayAdapter.createFromResource(this,
	            R.array.directions, android.R.layout.simple_spinner_item);
	    antennaadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    antennaspinner.setAdapter(antennaadapter);

		Spinner typespinner = (Spinner) findViewById(R.id.typeSpinner);
	    ArrayAdapter<CharSequence> typeadapter = ArrayAdapter.createFromResource(this,
	            R.array.types, android.R.layout.simple_spinner_item);
	    typeadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    typespinner.setAdapter(typeadapter);

	    
	    
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        // Re-renders the chosen field when the selection changes. The spinner also fires once
	        // during initial layout; at that point Ez is still null, so nothing is drawn.
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	
	        	// Only replot the selected field when not running and fields exist
	        	if ( running == false ) {	
	        		// The field arrays are allocated together, so a non-null Ez means every array
	        		// that makePlotBitmap may receive exists.
	        		if ( Ez != null ) {
	    	        	Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
	    	        	String selection = spinner.getSelectedItem().toString();

	    	        	Bitmap imgplot = null;
	    	        	
	    	        	if ( selection.equals("Ex") ) {       imgplot = makePlotBitmap(Ex,walls);
	    	        	} else if ( selection.equals("Ey") ) { imgplot = makePlotBitmap(Ey,walls);
	    	        	} else if ( selection.equals("Ez") ) { imgplot = makePlotBitmap(Ez,walls);
	    	        	} else if ( selection.equals("Hx") ) { imgplot = makePlotBitmap(Hx,walls);
	    	        	} else if ( selection.equals("Hy") ) { imgplot = makePlotBitmap(Hy,walls);
	    	        	} else if ( selection.equals("Hz") ) { imgplot = makePlotBitmap(Hz,walls);
	    	        	}
	    	        	
	    	        	ImageView implot = (ImageView) findViewById(R.id.imagePlot);
		   				implot.setImageBitmap(imgplot);
		   				implot.setScaleType(ImageView.ScaleType.FIT_CENTER);
			   		}
	        	}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {}
	    });
	    
	    
	    
	    
	    // The type is stored only while idle. onPreExecute reads both antenna spinners again at
	    // the start of every run, so the run uses the current selection either way.
	    typespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	
	        	if ( running == false ) {	

	        		Spinner typespinner = (Spinner) findViewById(R.id.typeSpinner);
		        	String selection = typespinner.getSelectedItem().toString();
		        	
		        	if ( selection.equals("Single") ) {
		        		atype = 0;
		        	} else if ( selection.equals("Double") ) {
		        		atype = 1;
		        	}

	        		// Redraw router
		   			drawRouter();
		        }
	    	}
	        
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {}
		});
	    
	    
	    
	    // Plot to image view
	    ImageView imgplot = (ImageView) findViewById(R.id.imagePlot);
	    AssetManager assets = getAssets();
		try {
			// If the asset cannot be opened, bm keeps the blank 100×100 bitmap from its field
			// initializer, so the router still has a size to be centred on.
			bm = BitmapFactory.decodeStream(assets.open("flat_colour.png"));
			imgplot.setImageBitmap(bm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Set default router location to middle
		routerx = bm.getWidth()/2;
		routery = bm.getHeight()/2;
		
		
		drawRouter();
		TextView statbox = (TextView) findViewById(R.id.statusText);
	    statbox.setText("点击放置路由器");

	    // Touches image to place router
		imgplot.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent ev) {
		    	
		    	// Placement is ignored during a run because the source profile reads routerx and
		    	// routery only when the grid is built, and bm is swapped for the quantised map
		    	// mid-run.
		    	if (!running) {
		    		
			    	// Dim legend
			    	ImageView imglegend = (ImageView) findViewById(R.id.imageLegend);
			    	// Alpha 100 of 255 dims the legend so the router marker on the map stands out.
			    	// onActivityResult restores full opacity.
			    	imglegend.setAlpha(100);   
	
					ImageView img = (ImageView) findViewById(R.id.imagePlot);
					
		            float eventX = ev.getX();
		            float eventY = ev.getY();
		            float[] eventXY = new float[] {eventX, eventY};
		           
		            // Inverting the ImageView's image matrix maps the touch point from view
		            // coordinates back to bitmap pixels, whatever scale and offset FIT_CENTER
		            // applied.
		            Matrix invertMatrix = new Matrix();
		            img.getImageMatrix().invert(invertMatrix);
		
		            invertMatrix.mapPoints(eventXY);
		            routerx = (int) eventXY[0];
		            // For example, a 500-pixel-high map places the router 50 pixels above the
		            // mapped touch point.
		            routery = (int) eventXY[1] - bm.getHeight()/10;       // offset by a tenth of the image height
		            
		            
		            // Clamps to 0..width and 0..height inclusive, so a marker at the edge is drawn
		            // partly off the bitmap.
		            if ( routerx < 0 ) routerx = 0;
		            else if ( routerx > bm.getWidth() ) routerx = bm.getWidth();
		            if ( routery < 0 ) routery = 0;
		            else if ( routery > bm.getHeight() ) routery = bm.getHeight();
		            
		    		// Redraw router
		   			drawRouter();
		    	}
		     	// Returning true consumes the whole gesture, so each move event repositions the
		     	// router as the finger drags.
		     	return true;
		    }
		});
		
		
		// Rotation bar
		SeekBar sb = (SeekBar)findViewById(R.id.rotBar);
		sb.setMax(180);  // 180 degree rotation
		sb.setProgress(0); // Default to 0 rotation
		// Progress is taken as degrees. Changes redraw the preview at once and reach the
		// simulation through arot when the next run builds its source profile.
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				TextView rottext = (TextView) findViewById(R.id.rotText);
				rottext.setText("旋转: " + Integer.toString(progress));
				arot = progress;
				drawRouter();   // update display of dual router
			}
			@Override
			public void onStartTrackingTouch(SeekBar sb) {}
			@Override
			public void onStopTrackingTouch(SeekBar sb) {}
		});
	}
	
	
	
	@Override 
	public boolean onCreateOptionsMenu( Menu menu ) { 
		// The provider is created here before makeShareIntent runs, because that method calls
		// setShareIntent on mShareActionProvider.
		getMenuInflater().inflate( R.menu.home_screen, menu ); 
		
		MenuItem item = menu.findItem( R.id.menu_item_share ); 
        mShareActionProvider = new ShareActionProvider(this); 
        shareIntent = makeShareIntent();
        mShareActionProvider.setShareIntent(shareIntent);  
        MenuItemCompat.setActionProvider( item, mShareActionProvider ); 
		return true; 
	} 
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The help item opens a dialog with a single dismiss button. The share item rebuilds the
		// intent, and every item then falls through to the superclass.
		if (item.getItemId() == R.id.helpText) {
			String help = ".";
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);  
			builder.setTitle("使用说明");
			builder.setMessage(help);  
			builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {  
			    public void onClick(DialogInterface dialog,int id) {  
			    }  
			});  
			builder.show();
						
			return true;
		}
		
		else if ( item.getItemId() == R.id.menu_item_share ) {
			System.out.println("Clicked share");
	        shareIntent = makeShareIntent();
	        mShareActionProvider.setShareIntent(shareIntent);
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	/**
	 * With simulation results, renders the selected field, adds a caption strip and writes it as a
	 * JPEG at a fixed name in the external storage root, then shares that file's URI. Without
	 * results, shares a plain text message. Either way the new intent is also pushed to the share
	 * provider and returned.
	 */
	public Intent makeShareIntent() {
	
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
		
        if ( Ez != null ) {
        	Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
        	String selection = spinner.getSelectedItem().toString();
        	
        	Bitmap imgplot = null;
        	// A fixed name, so every share overwrites the previous shared image.
        	String saveString = "WiFiSolver_temp.jpg";

        	if ( selection.equals("Ex") ) {         imgplot = makePlotBitmap(Ex,walls);
        	} else if ( selection.equals("Ey") ) {  imgplot = makePlotBitmap(Ey,walls);
        	} else if ( selection.equals("Ez") ) {  imgplot = makePlotBitmap(Ez,walls);
        	} else if ( selection.equals("Hx") ) {  imgplot = makePlotBitmap(Hx,walls);
        	} else if ( selection.equals("Hy") ) {  imgplot = makePlotBitmap(Hy,walls);
        	} else if ( selection.equals("Hz") ) {  imgplot = makePlotBitmap(Hz,walls);
        	}
        	
        	String poststring = "WiFi Solver FDTD";
    		// Adds a strip below the plot that carries the caption text.
    		imgplot = drawTextToBitmap(imgplot,poststring);

    		String root = Environment.getExternalStorageDirectory().toString(); 
			OutputStream fOut = null;
        	File file = new File(root, saveString);
        	try {
        		fOut = new FileOutputStream(file);
        		// Quality 100 is the highest JPEG setting. If the file cannot be opened, the
        		// exception skips compress and fOut stays null.
        		imgplot.compress(Bitmap.CompressFormat.JPEG,100,fOut);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} 
        	try {
        		if ( fOut != null ) {   // null when the file couldn't be opened
        			fOut.flush();
        			fOut.close();
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	System.out.println("Made image intent, shareable file is saved to "+root+"/"+saveString);

    		shareIntent.setType("image/jpeg");
        	// The stream URI is built from the same root and name the file was written to.
        	shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file:///"+root+"/"+saveString));
        } else {
        	// Used before any run, or after loading a new image, when there is no field to share.
        	shareIntent = new Intent();
        	shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.putExtra(Intent.EXTRA_TEXT, "Check out WiFi Solver FDTD at https://play.google.com/store/apps/details?id=com.jalvirel.wifisolver");
	        shareIntent.setType("text/plain");
	        System.out.println("Made text intent");
        }
        mShareActionProvider.setShareIntent(shareIntent);
        return shareIntent;
	}
	
	
	
	
	/**
	 * Copies the bitmap into a taller one and writes gText in white on the added strip beneath it.
	 * The input bitmap is not modified.
	 */
	public Bitmap drawTextToBitmap(Bitmap bitmap,String gText) {
		Bitmap.Config bitmapConfig = bitmap.getConfig();
		// set default bitmap config if none
		if(bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}
		// work on a mutable copy
		bitmap = bitmap.copy(bitmapConfig, true);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 255, 255));
		// text size in pixels
		float textsize = bitmap.getWidth()/20;
		paint.setTextSize(textsize);
		// text shadow
		paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

		Rect bounds = new Rect();
		paint.getTextBounds(gText, 0, gText.length(), bounds);
		int x = 5;
		// The baseline sits half the text height below the original image bottom, less 5 px,
		// inside the added strip.
		int y = bitmap.getHeight() + bounds.height()/2 - 5;

		// The strip is the text's bounding-box height plus 5 px.
		Bitmap newbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight()+bounds.height()+5, bitmapConfig);		
		Canvas canvas = new Canvas(newbitmap);
		// Drawing at (1, 1) shifts the image one pixel right and down, so its last row and column
		// fall outside the new bitmap.
		canvas.drawBitmap(bitmap,1, 1, paint);
		canvas.drawText(gText, x, y, paint);
		
		return newbitmap;
	}
	

	
	
	/**
	 * Parses the three input boxes and starts a new Simulation unless parsing failed or a run is
	 * active. For maps over 1000 px on either side, the start is deferred to a confirmation
	 * dialog.
	 */
	public void runSimulation( View v ) {
		
		EditText itbox = (EditText) findViewById(R.id.iterationsBox);
		EditText plotbox = (EditText) findViewById(R.id.plotBox);
		EditText cmapbox = (EditText) findViewById(R.id.caxisBox);
		max = 1.0F;
		canrun = true;
		
		Nint = 2;               // Default values to keep quick
		Nplot = 1;
		
		try {
			// Line breaks are removed before parsing. On failure canrun stays false, and any value
			// parsed before the failing box is kept but never used.
			Nint = Integer.parseInt( itbox.getText().toString().replaceAll( "[\n\r]", "" ) );	       
			Nplot = Integer.parseInt( plotbox.getText().toString().replaceAll( "[\n\r]", "" ) );
			max = Float.parseFloat( cmapbox.getText().toString().replaceAll( "[\n\r]", "" ) ); 
		} catch (NumberFormatException e1) {
			canrun = false;
			
			new AlertDialog.Builder(HomeScreen.this)
	        .setTitle("Simulation Parameters")
	        .setMessage("The number of iterations and plotting interval need to be integers, and the plot limit either a whole number, a decimal, or in scientific notation, e.g. 1e-1")
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {

	            }
	        })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .show();
		}
		
		
		// Every run allocates 13 float arrays of width×height, so a 1000×1000 map needs about 52
		// MB for arrays alone, before any bitmaps.
		if ( bm.getWidth() > 1000 || bm.getHeight() > 1000 ) {
			new AlertDialog.Builder(HomeScreen.this)
	        .setTitle("内存警告")
	        .setMessage("你确定想要使用此图像? 它需要的内存可能大于设备提供的内存.")
	        .setPositiveButton("是", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	if ( running == false ) {   // avoid launching new task if old one running / part way through loading

	        		System.out.println(canrun);
					// canrun was set above, before the dialog was shown, so a parse error still
					// blocks the start here.
					if ( canrun ) {
					running = true;
					simTask = new Simulation();
					simTask.execute(Nint,Nplot);
					}
	        	}
	        }
	    })
	        .setNegativeButton("不", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            // do nothing
		        }
		    })
	        .setIcon(android.R.drawable.ic_dialog_alert)
	         .show();
			return;   // the dialog's 是 starts the run
		}
		
		if ( running == true ) {   // avoid launching new task if old one running / part way through loading
			canrun = false;
		}
		if ( canrun == true ) {
			running = true;
			simTask = new Simulation();
			simTask.execute(Nint,Nplot);
		}
	}
	
	
	
	/**
	 * Cancelling only sets a flag; the background loop stops after finishing its current step.
	 * AsyncTask does not call onPostExecute for a cancelled task, so this method does the same
	 * end-of-run work itself.
	 */
	public void stopSimulation( View v ) {
		simTask.cancel(true);
		TextView status = (TextView) findViewById(R.id.statusText);
		status.setText("完成");
		shareIntent = makeShareIntent();
		running = false;
		// The GIF is built from the frames saved up to this point.
		if (recording) {
			recording = false;
			makeGIFAsync gifTask = new makeGIFAsync();
    		gifTask.execute();
		}
	}
	

	
	
	/**
	 * Request code 1 is passed, but onActivityResult does not check it; any successful result is
	 * taken as a picked image.
	 */
	public void openImage( View v ) {
		if ( running == false ) {   // avoid launching new task if old one running / part way through loading
			Intent intent = new Intent();
	    	// ACTION_OPEN_DOCUMENT exists from API level 19.
	    	if (Build.VERSION.SDK_INT >= 19) {
	    	    // For 4.4+
	        	intent.setAction(Intent.ACTION_OPEN_DOCUMENT); 
	    	}
	    	else {
	    	    // For older versions
	    		intent.setAction(Intent.ACTION_GET_CONTENT); 
	    	}
			intent.addCategory(Intent.CATEGORY_OPENABLE); 
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		}
	}
	
	
	
	/**
	 * Loads the chosen image as the new map and discards all simulation state, because the grid
	 * size follows the image size.
	 */
	@Override
	@TargetApi(19)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( resultCode == RESULT_OK ) {
			imageuri = data.getData();
			TextView statbox = (TextView) findViewById(R.id.statusText);
			ImageView imgplot = (ImageView) findViewById(R.id.imagePlot);

			try {    	
	    		// Decode image file
				InputStream in = getContentResolver().openInputStream(imageuri);
				// The image is decoded at full resolution, and each pixel becomes one 1 cm grid
				// cell.
				bm = BitmapFactory.decodeStream(in);   
				imgplot.setImageBitmap(bm);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The next run allocates arrays only when Ex is null, so clearing them here makes it
			// allocate at the new image's size.
			Ex = null;
			Ey = null;
			Ez = null;
			
			Exn = null;
			Eyn = null;
			Ezn = null;
			
			Hx = null;
			Hy = null;
			Hz = null;
			walls = null;
			
			// Simulated time restarts with the fresh fields.
			t = 0;
			statbox.setText("Touch image to place router on dark open space");
			routerx = bm.getWidth()/2;
			routery = bm.getHeight()/2;
			
    		// Redraw router
			drawRouter();

    		ImageView imglegend = (ImageView) findViewById(R.id.imageLegend);
			imglegend.setAlpha(255); 

		}
	}

	
	
	/**
	 * Ignored while recording, because saveSimulation then adds the file to the GIF frame list
	 * instead of the gallery.
	 */
	public void saveButton( View v ) {
		if ( !recording ) saveSimulation();
	}
	
	/* Save simulation image to primary external storage directory */	
	public void saveSimulation() {
		
		
        // Renders the selected field and writes it as a PNG named after the field and the
        // simulated time in the external storage root. When idle the file is also added to the
        // media store and a toast shows its path. When recording, only its name is appended to
        // giflist.
        if ( Ez != null ) {
        	Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
        	String selection = spinner.getSelectedItem().toString();
        
        	Bitmap imgplot = null;
        	
        	// For example, t = 1.061e-10 s gives 106, and the Ez file is named
        	// WiFiSolver_Ez_106ps.png.
        	int tinps = (int) (1e12F*t);
        	
        	String saveString = "WiFiSolver_";
        	if ( selection.equals("Ex") ) {  imgplot = makePlotBitmap(Ex,walls); saveString = saveString + "Ex_"+tinps+"ps.png"; 
        	} else if ( selection.equals("Ey") ) {  imgplot = makePlotBitmap(Ey,walls); saveString = saveString + "Ey_"+tinps+"ps.png";
        	} else if ( selection.equals("Ez") ) {  imgplot = makePlotBitmap(Ez,walls); saveString = saveString + "Ez_"+tinps+"ps.png";
        	} else if ( selection.equals("Hx") ) {  imgplot = makePlotBitmap(Hx,walls); saveString = saveString + "Hx_"+tinps+"ps.png";
        	} else if ( selection.equals("Hy") ) {  imgplot = makePlotBitmap(Hy,walls); saveString = saveString + "Hy_"+tinps+"ps.png";
        	} else if ( selection.equals("Hz") ) {  imgplot = makePlotBitmap(Hz,walls); saveString = saveString + "Hz_"+tinps+"ps.png";
        	}
        	
    		String root = Environment.getExternalStorageDirectory().toString(); 
			OutputStream fOut = null;
        	File file = new File(root, saveString);
        	try {
        		fOut = new FileOutputStream(file);
        		imgplot.compress(Bitmap.CompressFormat.PNG,100,fOut);
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} 
        	try {
        		if ( fOut != null ) {   // null when the file couldn't be opened
        			fOut.flush();
        			fOut.close();
        		}
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	
        	// While recording, frames are neither added to the gallery nor toasted, because the
        	// GIF task deletes them once encoded.
        	if ( !recording ) {
	        	try {
		        	MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
	        		Toast toast = Toast.makeText(getApplicationContext(), "保存到 "+root+"/"+saveString,Toast.LENGTH_LONG);
		        	toast.show();
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        }
        	}
        	
        	if ( recording )  {
        		System.out.println("Saving image: "+saveString);
				giflist.add(saveString);
        	}
        	
        } else {
        	Toast toast = Toast.makeText(getApplicationContext(), "没有需要保存的!",Toast.LENGTH_LONG);
        	toast.show();
        }
	}
	
	
	
	/* Take field array and make bitmap from heatmap (with wall layer) */
	public Bitmap makePlotBitmap(float[][] ez,float[][] walls)  {
		
		// The scale is chosen from the spinner's current selection, not from the array passed in,
		// so callers must pass the field that matches the selection, as every call in this class
		// does.
		Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
		spinner.invalidate();
    	String selection = spinner.getSelectedItem().toString();
    	
    	float maxmod = 1.0F;
    	
    	// 377 is about the impedance of free space, so multiplying |H| by 377 puts it on the same
    	// scale as |E| against the shared limit max.
    	if ( selection.equals("Hx") || selection.equals("Hy") || selection.equals("Hz") ) {
    		maxmod = 377.0F*377.0F;
		}

		// The array is [width][height]; ez[0] must exist.
		int w = ez.length;
		int h = ez[0].length;
		
		int[] pixels = new int[w*h];
		int pixelsIndex = 0;
		
		// With j as the outer loop, pixels are filled row by row, the order Bitmap.createBitmap
		// expects (index j·w + i).
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// The level is |value|·sqrt(maxmod/max). For example, Ez = 0.5 with max = 1 gives
				// 127, and with max = 0.25 gives 255.
				float rescaled = ez[i][j]*ez[i][j]*maxmod/max;
				rescaled = (float) Math.sqrt(rescaled);

				int pixelint = (int) (255f*rescaled);
				// Values above the limit, and any wall cell, take the top table row, so walls show
				// in the brightest colour.
				if (pixelint > 255 || walls[i][j] > 0.0f) {  
					pixelint = 255;
				}
				int col = Color.argb(255,(int) (255.0*cmap[pixelint][0]),(int) (255.0*cmap[pixelint][1]),(int) (255.0*cmap[pixelint][2]));
				pixels[pixelsIndex] = col;
				pixelsIndex++;
			}
		}
		
		Bitmap imgplot = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		
		return imgplot;
	}
	
	
	
	/* Record button */
	public void recButton( View v ) {
		// Recording needs an active run. Starting a recording clears any earlier frame list; a
		// second press only shows a message.
		if ( !running ) {
			Toast toast = Toast.makeText(getApplicationContext(), "首先启动模拟.",Toast.LENGTH_SHORT);
        	toast.show();
        	
		} else if ( recording == false ) {
			giflist = new ArrayList<String>();
			recording = true;
    		Toast toast = Toast.makeText(getApplicationContext(), "Recording GIF",Toast.LENGTH_LONG);
        	toast.show();
		} else if ( recording == true ) {
    		Toast toast = Toast.makeText(getApplicationContext(), "GIF already recording, stop simulation to save.",Toast.LENGTH_LONG);
        	toast.show();
		}
	}

	
	
	/* Make animated GIF and save to primary storage directory (synchronous) */
	public void makeGIF() {
		// Synchronous form of makeGIFAsync's work without progress messages. It reads each listed
		// PNG, adds it as a frame, deletes it, and writes the GIF to the external storage root.
		System.out.println("Making GIF");
		
		String root = Environment.getExternalStorageDirectory().toString(); 

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder e = new AnimatedGifEncoder();
		e.start(bos);

		for ( String name : giflist ) {
			System.out.println("Adding to GIF: "+name);
			File f;
			FileInputStream fin;
			f = new File(root,name);
			try {
				fin = new FileInputStream(f);
				Bitmap bitmap = BitmapFactory.decodeStream(fin, null, options);
				e.addFrame(bitmap);  
				f.delete();
	        	try {
					fin.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			} catch (FileNotFoundException exc) {
				System.out.println("Couldn't find bitmap");
				exc.printStackTrace();
			}
		}	
		
        try {
        	Time today = new Time(Time.getCurrentTimezone());
        	today.setToNow();
        	// The parts are not zero-padded, so 14:05:09 gives WiFiSolverGIF_14-5-9.gif, and two
        	// GIFs made in the same second share a name.
        	String gifname = "WiFiSolverGIF_"+today.hour+"-"+today.minute+"-"+today.second+".gif";
        	System.out.println(gifname);
			// finish writes the GIF trailer into bos, so it must come before the bytes are copied
			// to the file.
			e.finish();
			FileOutputStream out = new FileOutputStream(root+"/"+gifname);
			out.write(bos.toByteArray());
			out.close();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
        
	}
	
	
	
	/* Draw router at current location */
	public void drawRouter() {
		// Draws bm onto a new bitmap with the router marker on top and shows that, so bm itself
		// never carries the marker.
		if (bm != null) {
	
			if ( atype == 0 ) {
				ImageView imgplot = (ImageView) findViewById(R.id.imagePlot);
		       
				Bitmap tempBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				canv.setBitmap(tempBitmap);
				// The red fill stays visible only where bm is transparent, since bm is drawn over
				// it.
				canv.drawColor(Color.RED);           // red background
	
				painter.setStyle(Paint.Style.FILL);
				painter.setColor(Color.RED);
	
				canv.drawBitmap(bm, 0, 0, null);
				canv.drawCircle(routerx, routery, 5f, painter);    // circle
	
				imgplot.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
			
			} else if ( atype == 1 ) {
				// For arot = 90, cos gives about 0, which truncates to dx = 0, and dy = 5, so the
				// two circles sit 5 px above and below the router.
				double arotrad = arot*3.1415926/180.0;    // radians
				int dx = (int) (5.0*Math.cos(arotrad));
				int dy = (int) (5.0*Math.sin(arotrad));
	
				ImageView imgplot = (ImageView) findViewById(R.id.imagePlot);
		       
				Bitmap tempBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
				canv.setBitmap(tempBitmap);
				canv.drawColor(Color.RED);           // red background
	
				painter.setStyle(Paint.Style.FILL);
				painter.setColor(Color.RED);
	
				canv.drawBitmap(bm, 0, 0, null);
				// The 5 px offsets match the 0.05 m half-separation used for the source, which is
				// 5 cells at 1 cm per cell.
				canv.drawCircle(routerx-dx, routery-dy, 5f, painter);    // first circle, antenna orientation
				canv.drawCircle(routerx+dx, routery+dy, 5f, painter);    // second circle, antenna orientation
				
				imgplot.setImageDrawable(new BitmapDrawable(getResources(), tempBitmap));
			}
		}
	}
	
	
	
	/**
	 * The inputs are {Nint, Nplot}, progress values are step numbers or negative message codes,
	 * and the result is the Ez array.
	 */
	public class Simulation extends AsyncTask<Integer,Integer,float[][]> {
        
		/**
		 * Runs on the UI thread before doInBackground, so the spinner reads and view changes
		 * happen here. It fixes adir and atype for the whole run.
		 */
		@Override
        protected void onPreExecute() {
        	
        	TextView statbox = (TextView) findViewById(R.id.statusText);
    	    statbox.setText("正在转换图像和配置内存");

    		// Keep router image but turn off legend
	    	ImageView imglegend = (ImageView) findViewById(R.id.imageLegend);
	    	imglegend.setAlpha(0);   
	    	
	    	Spinner antennaspinner = (Spinner) findViewById(R.id.antennaSpinner);
	        String aselection = antennaspinner.getSelectedItem().toString();
	        
	        if ( aselection.equals("Z") ) {
	        	adir = 0;
	        } else if ( aselection.equals("X") ) {
	        	adir = 1;
	        } else if ( aselection.equals("Y") ) {
	        	adir = 2;
	        }
	        
	        Spinner typespinner = (Spinner) findViewById(R.id.typeSpinner);
	        String tselection = typespinner.getSelectedItem().toString();
	        
	        if ( tselection.equals("Single") ) {
	        	atype = 0;
	        } else if ( tselection.equals("Double") ) {
	        	atype = 1;
	        }

        }
		
        /**
         * Quantises the map to five colours, builds material, source and wall arrays, then runs
         * Nint FDTD steps on the shared field arrays. Every Nplot steps it publishes the step
         * number for plotting.
         */
        @Override
        protected float[][] doInBackground(Integer... Nints) {

    		// Number of iterations and display every k-th iteration
    		int Nint = Nints[0];	
    		int Nplot = Nints[1];

    		System.out.println("Recording: "+recording);

	    	if (bm == null) cancel(true);
			
			// Each pixel is snapped to red, green, blue, white or black using a threshold of 127
			// per channel. Pixels matching none of these, such as yellow or a channel exactly at
			// 127, stay zero and later read as air.
			Bitmap bmtemp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

			int w = bm.getWidth();
			int h = bm.getHeight();
			
			
			for ( int i = 0; i<w; i++ ) {
				for ( int j = 0; j<h; j++ ) {
					float r;
					float g;
					float b;
					r = Color.red(bm.getPixel(i, j));
					g = Color.green(bm.getPixel(i, j));
					b = Color.blue(bm.getPixel(i, j));
					if ( (r > 127f) & (g < 127f) & (b < 127f) ) {	
						bmtemp.setPixel(i, j, Color.argb(255,255,0,0));      // red
					} else if ( (r < 127f) & (g > 127f) & (b < 127f) ) {
						bmtemp.setPixel(i, j, Color.argb(255,0,255,0));      // green
					} else if ( (r < 127f) & (g < 127f) & (b > 127f) ) {
						bmtemp.setPixel(i, j, Color.argb(255,0,0,255));      // blue
					} else if ( (r > 127f) & (g > 127f) & (b > 127f) ) {
						bmtemp.setPixel(i, j, Color.argb(255,255,255,255));      // white
					} else if ( (r < 127f) & (g < 127f) & (b < 127f) ) {
						bmtemp.setPixel(i, j, Color.argb(255,0,0,0));      // black
					}
					
				}
			}

			// The quantised map replaces bm, so the material pass below sees exact 0 and 255
			// channel values, and later previews draw on the quantised map.
			bm = bmtemp;
			System.out.println("Width "+w+" height "+h);


			// Permittivity
			float[][] eps = new float[w][h];
			
			// Loss factor per material
			float[][] delta = new float[w][h];    

			
			// Antenna current profile
			float[][] I1 = new float[w][h];


			// Allocate and zero the field arrays if not present yet
			if ( Ex == null ) {            ///////////////////// ALLOCATE MEMORY ///////////////////////
				// Allocation happens only when no fields exist, so a second run on the same image
				// continues from the fields left by the previous run.
				Ex  = new float[w][h];        
				Ey  = new float[w][h];        
				Ez  = new float[w][h];
				Exn  = new float[w][h];        
				Eyn  = new float[w][h];        
				Ezn  = new float[w][h];
				Hx  = new float[w][h];        
				Hy  = new float[w][h];         
				Hz  = new float[w][h];
				
				walls = new float[w][h];
				
				// Initialise 
				for (int i1 = 0; i1 < w; i1++) {
					for (int j1 = 0; j1 < h; j1++) {		
						Ex[i1][j1] = 0f;
						Ey[i1][j1] = 0f;
						Ez[i1][j1] = 0f;
						Exn[i1][j1] = 0f;
						Eyn[i1][j1] = 0f;
						Ezn[i1][j1] = 0f;
						Hx[i1][j1] = 0f;
						Hy[i1][j1] = 0f;
						Hz[i1][j1] = 0f;
					}
				}
			}



			// Simulation parameters ////////////////////////////////////////////////////////////////////////////////////
			
			float dx = 0.01f;
			// Each cell is 1 cm square, giving 12 cells per 0.12 m wavelength.
			float dy = 0.01f;
			
			float lambda = 0.12f;  // WiFi wavelength (m)
			float pi = 3.1415926f;
			float c = 299792458f;
			float eps0 = 8.85e-12f;
			float mu0 = 4*pi*1e-7f;


			
			// 2π·c/0.12 ≈ 1.57e10 rad/s, about 2.5 GHz.
			float omega = 2.0f*pi*c/lambda;
			// Time step at 0.9 of the 2D Courant limit: 0.9/(sqrt(2e4)·c) ≈ 2.12e-11 s, about 21
			// ps.
			float dt = 0.9f/(((float) Math.sqrt(1.0f/(dx*dx) + 1.0f/(dy*dy)))*c);
			
			// Width of the Gaussian source, one cell.
			float rs = 0.01f;  // 1cm source 
			
			// Steps per wave period, here about 4.0e-10 / 2.12e-11 ≈ 18.9. It is only printed.
			float stepratio = 2*pi/omega/dt;
			
			int count = 0;      
			
			System.out.println("dt = "+dt*1e12+" ps");
			System.out.println("T/dt = "+stepratio);
			System.out.println("lambda/dx = "+lambda/dx);
			
			// Initialise grid to material, antenna profile and source profile
			for ( int i = 0; i<w; i++ ) {
				for ( int j = 0; j<h; j++ ) {
					float r;
					float g;
					float b;
					r = Color.red(bm.getPixel(i, j));
					g = Color.green(bm.getPixel(i, j));
					b = Color.blue(bm.getPixel(i, j));
					
					// Each quantised colour maps to a relative permittivity (red 2.0, green 6.5,
					// blue 3.7, white 4.5) and a loss value proportional to it. Everything else,
					// including black, is vacuum with no loss.
					if ( (b == 0.0f) & (r == 255.0f) & (g == 0.0f) ) {	
						eps[i][j] = 2.0f*eps0;    // red
						delta[i][j] = 0.011f*eps[i][j];
					} else if ( (b == 0.0f) & (r == 0.0f) & (g == 255.0f) ) {
						eps[i][j] = 6.5f*eps0;    // green
						delta[i][j] = 0.004f*eps[i][j];
					} else if ( (b == 255.0f) & (r == 0.0f) & (g == 0.0f) ) {
						eps[i][j] = 3.7f*eps0;    // blue
						delta[i][j] = 0.011f*eps[i][j];
					} else if ( (b == 255.0f) & (r == 255.0f) & (g == 255.0f) ) {
						eps[i][j] = 4.5f*eps0;
						delta[i][j] = 0.011f*eps[i][j];        // white
					} else {
						eps[i][j] = eps0;
						delta[i][j] = 0.0f;                    // anything else (air)
					}
					
					// Reset before the boundary pass below sets the wall cells.
					walls[i][j] = 0.0f;   // additional plotting wall layer
					
					// Gaussian source profile
					float x = i*dx - routerx*dx;
					float y = j*dy - routery*dy;
					if (atype == 0) {
						// For example, a cell 2 cells from the router gets exp(-4e-4/2e-4) =
						// exp(-2) ≈ 0.135.
						I1[i][j] = (float) Math.exp(-(x*x+y*y)/(2.0f*rs*rs));
					} else if (atype == 1) {
						double arotrad = arot*3.1415926/180.0;    // radians
						// Two half-strength Gaussians are placed ±0.05 m along the rotation axis,
						// which is ±5 cells.
						double Dx = 0.05*Math.cos(arotrad);    // 10 cm antenna separation
						double Dy = 0.05*Math.sin(arotrad);
						I1[i][j] = (float) Math.exp(-((x-Dx)*(x-Dx)+(y-Dy)*(y-Dy))/(2.0f*rs*rs))/2.0f;
						I1[i][j] += (float) Math.exp(-((x+Dx)*(x+Dx)+(y+Dy)*(y+Dy))/(2.0f*rs*rs))/2.0f;
					}
				}
			}
			
			// Include walls
			for ( int i = 1; i<w-1; i++ ) {
				for ( int j = 1; j<h-1; j++ ) {
					if ( eps[i+1][j] - eps[i-1][j] != 0.0f ) walls[i][j] = 1.0f;
					if ( eps[i][j+1] - eps[i][j-1] != 0.0f ) walls[i][j] = 1.0f;
				}
			}
			

			// -1 makes onProgressUpdate show the running status once the setup pass is done.
			publishProgress(-1);    // signal that the simulation is running
			
			/////////////////////////////////////////////// MAIN LOOP /////////////////////////////////////////////
			
			for ( int n=0; n<Nint; n++ ) {
					
				// While recording, at least 5 steps are kept between frames. With dt ≈ 21 ps that
				// makes each frame's picosecond file name distinct. Once Nplot is raised, this
				// block does not run again.
				if (recording && Nplot < 5) {
					System.out.println("Reducing step size");
					Nplot = 5;
					System.out.println(Nplot);
					publishProgress(-2);    // Message
				}
				
				// Antenna field source
			    float phase = omega*t;
			    
			    // Ez update from the curl of H, with the source current added only for a Z
			    // antenna. Border cells are handled by the edge updates that follow.
			    if (adir == 0) { 
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
			    			Ezn[i][j] = Ez[i][j] + dt/eps[i][j]*( ( Hy[i][j] - Hy[i-1][j] )/( 1.0f*dx ) - 
			    				    		  ( Hx[i][j] - Hx[i][j-1] )/( 1.0f*dy ) + I1[i][j]*(float) Math.sin(phase));
			    		}
			    	}
			    } else {
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
			    			Ezn[i][j] = Ez[i][j] + dt/eps[i][j]*( ( Hy[i][j] - Hy[i-1][j] )/( 1.0f*dx ) - 
			    				    		  ( Hx[i][j] - Hx[i][j-1] )/( 1.0f*dy ));     	
			    		}
			    	}
			    }		
			    
			    // Z sides (with impedance matching)
			    for ( int j = 1; j < h-1; j++ ) {
			    	
			    	// left wall
			    	int i = 0; 
					float clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        // A first-order absorbing edge with coefficient (c·dt − dx)/(c·dt + dx). In
			        // vacuum c·dt ≈ 0.00636 m, giving about −0.222. Ezn[i][j] on the right-hand
			        // side still holds this edge's value from the previous step.
			        Ezn[i][j] = Ez[1][j] + (clocal*dt - dx)/(clocal*dt + dx)*(Ezn[1][j] - Ezn[i][j]);
			        
	                // right wall
	                i = w-1;
					clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
	                Ezn[i][j] = Ez[i-1][j] + (clocal*dt - dx)/(clocal*dt + dx)*(Ezn[i-1][j] - Ezn[i][j]);
			    }    
			    
		    	for ( int i = 1; i<w-1; i++ ) {
			        // bottom wall
			        int j = 0;
					// The same absorbing rule applied to the bottom and top rows. The four corners
					// are not written and keep their initial zeros.
					float clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        Ezn[i][j] = Ez[i][1] + (clocal*dt - dy)/(clocal*dt + dy)*(Ezn[i][1] - Ezn[i][j]);
		    	
			        // top wall
			        j = h-1;
					clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        Ezn[i][j] = Ez[i][j-1] + (clocal*dt - dy)/(clocal*dt + dy)*(Ezn[i][j-1] - Ezn[i][j]);
		    	}    
			    
			    
			    // For an X antenna the source term enters the Ex update.
			    if (adir == 1) { 
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
					    	Exn[i][j] = Ex[i][j] + dt/eps[i][j]*( ( Hz[i][j] - Hz[i][j-1] )/( 1.0f*dy ) + I1[i][j]*(float) Math.sin(phase) );
					    }
					}
			    } else {
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
					    	Exn[i][j] = Ex[i][j] + dt/eps[i][j]*( ( Hz[i][j] - Hz[i][j-1] )/( 1.0f*dy ) );
					    }
					}	
			    }
					    
			    // Ey has the opposite curl sign, so a Y-antenna source is subtracted together with
			    // the whole bracket.
			    if (adir == 2) { 
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
					    	Eyn[i][j] = Ey[i][j] - dt/eps[i][j]*( ( Hz[i][j] - Hz[i-1][j] )/( 1.0f*dx ) + I1[i][j]*(float) Math.sin(phase) );
					    }
					}				    			    
			    } else {
			    	for ( int i = 1; i<w-1; i++ ) {
					    for ( int j = 1; j<h-1; j++ ) {
					    	Eyn[i][j] = Ey[i][j] - dt/eps[i][j]*( ( Hz[i][j] - Hz[i-1][j] )/( 1.0f*dx ) );
					    }
					}	
			    }
			    
			    
			    // X panels (with impedance matching)
			    for ( int j = 1; j < h-1; j++ ) {
			    	
			    	// left wall
			    	int i = 0; 
					float clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        // Eyn gets absorbing edges only on the left and right columns and Exn only on
			        // the bottom and top rows. Exn's side columns and Eyn's top and bottom rows
			        // are never written and stay zero.
			        Eyn[i][j] = Ey[1][j] + (clocal*dt - dx)/(clocal*dt + dx)*(Eyn[1][j] - Eyn[i][j]);
			        
	                // right wall
	                i = w-1;
					clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
	                Eyn[i][j] = Ey[i-1][j] + (clocal*dt - dx)/(clocal*dt + dx)*(Eyn[i-1][j] - Eyn[i][j]);
			    }    
			    
		    	for ( int i = 1; i<w-1; i++ ) {
			        // bottom wall
			        int j = 0;
					float clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        Exn[i][j] = Ex[i][1] + (clocal*dt - dy)/(clocal*dt + dy)*(Exn[i][1] - Exn[i][j]);
		    	
			        // top wall
			        j = h-1;
					clocal = c/((float) Math.sqrt(eps[i][j]/eps0)); 
			        Exn[i][j] = Ex[i][j-1] + (clocal*dt - dy)/(clocal*dt + dy)*(Exn[i][j-1] - Exn[i][j]);
		    	}       
			 
			 
				// H is advanced from the freshly computed Ezn, half a step after E, in the usual
				// leapfrog order.
				for ( int i =1; i<w-1; i++ ) {
					for (int j = 1; j<h-1; j++ ) {						
						Hx[i][j] = Hx[i][j] - dt/mu0*(Ezn[i][j+1] - Ezn[i][j])/(1.0f*dy);
						Hy[i][j] = Hy[i][j] + dt/mu0*(Ezn[i+1][j] - Ezn[i][j])/(1.0f*dx);
					}
				}
				
				// Hx,Hy on Z sides
			    for ( int j = 1; j < h-1; j++ ) {
					// left wall, Hxn on boundary
					int i = 0;
					// Edge cells use one-sided differences. Forward differences are used where a
					// neighbour exists to the right or above.
					Hx[i][j] = Hx[i][j] - dt/mu0*(Ezn[i][j+1] - Ezn[i][j])/(1.0f*dy);
					Hy[i][j] = Hy[i][j] + dt/mu0*(Ezn[1][j] - Ezn[i][j])/(1.0f*dx);				
					
					// right wall, Hxn on boundary
					i = w-1;
					Hx[i][j] = Hx[i][j] - dt/mu0*(Ezn[i][j+1] - Ezn[i][j])/(1.0f*dy);
					// The right column has no i+1 neighbour, so a backward difference is used.
					Hy[i][j] = Hy[i][j] + dt/mu0*(Ezn[i][j] - Ezn[i-1][j])/(1.0f*dx);	
				}
				
				
				// Hx,Hy on X sides
				for ( int i =1; i<w-1; i++ ) {
					// bottom wall, Hxn on boundary
					int j = 0;
					Hx[i][j] = Hx[i][j] - dt/mu0*(Ezn[i][1] - Ezn[i][j])/(1.0f*dy);			
					Hy[i][j] = Hy[i][j] + dt/mu0*(Ezn[i+1][j] - Ezn[i][j])/(1.0f*dx);		
					
					// top wall, Hxn on boundary
					j = h-1;
					Hx[i][j] = Hx[i][j] - dt/mu0*(Ezn[i][j] - Ezn[i][j-1])/(1.0f*dy);	
					Hy[i][j] = Hy[i][j] + dt/mu0*(Ezn[i+1][j] - Ezn[i][j])/(1.0f*dx);					
				}
	
				// Interior points
				for ( int i =1; i<w-1; i++ ) {
					for (int j = 1; j<h-1; j++ ) {						
						// Hz uses the new Exn and Eyn, so this pass must follow both E-field
						// updates.
						Hz[i][j] = Hz[i][j] + dt/mu0*( (Exn[i][j+1] - Exn[i][j])/(1.0f*dy) - (Eyn[i+1][j] - Eyn[i][j])/(1.0f*dx) );
					}
				}
				
				// Hz boundary condition on Z sides
			    for ( int j = 1; j < h-1; j++ ) {
					// left wall, Hxn on boundary
					int i = 0;
					// The same one-sided treatment as for Hx and Hy, applied to Hz on the left and
					// right columns.
					Hz[i][j] = Hz[i][j] + dt/mu0*( (Exn[i][j+1] - Exn[i][j])/(1.0f*dy) - (Eyn[1][j] - Eyn[i][j])/(1.0f*dx) );
					
					// right wall, Hxn on boundary
					i = w-1;
					Hz[i][j] = Hz[i][j] + dt/mu0*( (Exn[i][j+1] - Exn[i][j])/(1.0f*dy) - (Eyn[i][j] - Eyn[i-1][j])/(1.0f*dx) );
				}
				
				// Hz boundary condition on X sides
				for ( int i =1; i<w-1; i++ ) {
					// bottom wall, Hxn on boundary
					int j = 0;

					Hz[i][j] = Hz[i][j] + dt/mu0*( (Exn[i][1] - Exn[i][j])/(1.0f*dy) - (Eyn[i+1][j] - Eyn[i][j])/(1.0f*dx) );
					// top wall, Hxn on boundary
					j = h-1;
					// The top row has no j+1 neighbour, so the Ex difference looks backward.
					Hz[i][j] = Hz[i][j] + dt/mu0*( (Exn[i][j] - Exn[i][j-1])/(1.0f*dy) - (Eyn[i+1][j] - Eyn[i][j])/(1.0f*dx) );					
				}
				
		
				// Update old field arrays
				for (int i = 0; i < w; i++) {
					for (int j = 0; j < h; j++) {		
						// Copying the new E into the old arrays must follow all H updates, which
						// still need Ezn, Exn and Eyn, and must precede the losses below, which
						// damp Ex, Ey and Ez.
						Ex[i][j] =  Exn[i][j];
						Ey[i][j] =  Eyn[i][j];
						Ez[i][j] =  Ezn[i][j];
					}
				}
				
				// Conductivity losses inside materials (interior points only)
				for ( int i =1; i<w-1; i++ ) {
					for (int j = 1; j<h-1; j++ ) {		
						// Losses apply only to material cells (permittivity above vacuum) away
						// from the border.
						if ( eps[i][j] > eps0 ) {
							// Each step every field component in the cell is divided by 1 +
							// omega·dt·sqrt(eps)·delta/2.
							float fac = (float) (1.0 + omega*dt*Math.sqrt(eps[i][j])*delta[i][j]/2.0);
				    		Hx[i][j] = Hx[i][j]/fac;
				    		Hy[i][j] = Hy[i][j]/fac;
				    		Hz[i][j] = Hz[i][j]/fac;
				    		
				    		Ex[i][j] = Ex[i][j]/fac;
				    		Ey[i][j] = Ey[i][j]/fac;
				    		Ez[i][j] = Ez[i][j]/fac;
				    	}
					}
				}
				t += dt;

				count++;
				
				// Setting Nint to 0 ends the loop after the current step.
				if (isCancelled()) {
					Nint = 0;
					running = false;
				}
				
				// With Nplot = 3 this publishes after steps 2, 5, 8 and so on. Nplot = 1 publishes
				// after every step.
				if (count > Nplot-1) {
					publishProgress(n);
					count = 0;
				}
				
				
			}
			// The returned Ez is the same array held in the activity field, not a copy.
			return Ez;
		}		
		

		/**
		 * Runs on the UI thread. Codes of 0 or more are step numbers that trigger a redraw of the
		 * selected field and, while recording, a frame save. Negative codes are status messages.
		 */
		@Override
		protected void onProgressUpdate(Integer... inputs) {
			if (isCancelled()) return;   // updates queued before Stop would overwrite its "完成"
			int msg = inputs[0];
			
		      TextView statbox = (TextView) findViewById(R.id.statusText);
		      if ( msg >= 0 ) {
		          Spinner spinner = (Spinner) findViewById(R.id.fieldSpinner);
		          String selection = spinner.getSelectedItem().toString();
		          
		          Bitmap imgplot = null;

		          if ( selection.equals("Ex") ) {         imgplot = makePlotBitmap(Ex,walls);
		          } else if ( selection.equals("Ey") ) {  imgplot = makePlotBitmap(Ey,walls);
		          } else if ( selection.equals("Ez") ) {  imgplot = makePlotBitmap(Ez,walls);
		          } else if ( selection.equals("Hx") ) {  imgplot = makePlotBitmap(Hx,walls);
		          } else if ( selection.equals("Hy") ) {  imgplot = makePlotBitmap(Hy,walls);
		          } else if ( selection.equals("Hz") ) {  imgplot = makePlotBitmap(Hz,walls);
		          }
		          
		          ImageView implot = (ImageView) findViewById(R.id.imagePlot);
				  implot.setImageBitmap(imgplot);
				  implot.setScaleType(ImageView.ScaleType.FIT_CENTER);
			            
				  // The same picosecond value saveSimulation puts in the frame's file name.
				  int tinps = (int) (1e12F*t);
		
		          String msgstring = "Step "+msg+", t = "+tinps+" ps.";
		          statbox.setText(msgstring);

			      // Save the current frame for the GIF
			      if ( recording ) {
		        	saveSimulation();
		          }
		          
		      } else {
		          String msgstring = "";
		          if ( msg == -1 ) msgstring = "正在运行";
		          if ( msg == -2 ) msgstring = "Plotting more infrequently for recording";
		          System.out.println("Message "+msg);
		          statbox.setText(msgstring);
		      }
		      
		  }
		
		/**
		 * Ends a run that completed all its steps: resets the status, rebuilds the share intent,
		 * clears running and starts GIF encoding if recording. A cancelled run goes through
		 * stopSimulation instead.
		 */
		@Override
		protected void onPostExecute(float[][] Ez) { 
			TextView status = (TextView) findViewById(R.id.statusText);
			status.setText("完成");
			shareIntent = makeShareIntent();
			running = false;
			if (recording) {  
				recording = false;
			    makeGIFAsync gifTask = new makeGIFAsync();
			    gifTask.execute();
			}
		}		
    }
	
	
	
	/**
	 * Encodes the recorded frames into a GIF off the UI thread, reporting one progress message per
	 * frame and a final toast.
	 */
	public class makeGIFAsync extends AsyncTask<Void,Integer,Void> {
		String gifname;   // set once the GIF is written; stays null if writing it failed
        
		@Override
        protected void onPreExecute() {
			Toast toast = Toast.makeText(getApplicationContext(), "Recording stopped, making GIF...",Toast.LENGTH_LONG);
        	toast.show();
        }
		
        @Override
        protected Void doInBackground(Void... v) {
        	
			System.out.println("Making GIF");
			
			// The total is read before the loop for the "of N" progress text.
			int alength = giflist.size();
			int count = 0;
			
			
			String root = Environment.getExternalStorageDirectory().toString(); 

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AnimatedGifEncoder e = new AnimatedGifEncoder();
			e.start(bos);

			for ( String name : giflist ) {
				System.out.println("Adding to GIF: "+name);
				count++;
				// The count is 1-based, so the first frame shows as "Saving frame 1 of N".
				publishProgress(count,alength);
				File f;
				FileInputStream fin;
				f = new File(root,name);
				try {
					fin = new FileInputStream(f);
					Bitmap bitmap = BitmapFactory.decodeStream(fin, null, options);
					e.addFrame(bitmap);  
					// Each frame file is deleted once added. A missing file is logged and skipped,
					// so the GIF may have fewer frames than giflist had names.
					f.delete();
		        	try {
						fin.close();
					} catch (IOException exc) {
						exc.printStackTrace();
					}
				} catch (FileNotFoundException exc) {
					System.out.println("Couldn't find bitmap");
					exc.printStackTrace();
				}
			}	
			
	        try {
	        	Time today = new Time(Time.getCurrentTimezone());
	        	today.setToNow();
	        	// For example, 9:03:07 gives WiFiSolverGIF_9-3-7.gif.
	        	String gifname = "WiFiSolverGIF_"+today.hour+"-"+today.minute+"-"+today.second+".gif";    // Please no colons!
	        	System.out.println(gifname);
				e.finish();
				FileOutputStream out = new FileOutputStream(root+"/"+gifname);
				out.write(bos.toByteArray());
				out.close();
				// The field is set only after the file is written and closed, which onPostExecute
				// uses to choose its message.
				this.gifname = gifname;
			} catch (Exception exc) {
				exc.printStackTrace();
			}	
	        return null;
        }
        
        
        @Override
        protected void onProgressUpdate(Integer... inputs) {

			int count = inputs[0];
			int alength = inputs[1];
			
		    TextView statbox = (TextView) findViewById(R.id.statusText);	
		    statbox.setText("Saving frame "+count+" of "+alength);
        }
		
		
		@Override
		protected void onPostExecute(Void unused) { 

			String root = Environment.getExternalStorageDirectory().toString(); 
        	// The toast shows the GIF path on success, or "GIF not saved" when writing failed.
        	Toast toast = Toast.makeText(getApplicationContext(), gifname != null ? "GIF saved to "+root+"/"+gifname : "GIF not saved",Toast.LENGTH_LONG);
            toast.show();
                		
    		// A fresh list, so a later recording does not reuse these now-deleted names.
    		giflist = new ArrayList<String>();
    		
    		TextView status = (TextView) findViewById(R.id.statusText);
    		status.setText("完成");
		}
	}
	
	
	/* Max squared modulus of 2D float array */
	public static float maxSqArray(float[][] ez) {
		// Returns the largest square of any element, starting from ez[0][0], so the array and its
		// first row must be non-empty. For {{-3, 2}} the result is 9.
		int w = ez.length;
		int h = ez[0].length;
		float currmax = ez[0][0]*ez[0][0];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				if ( ez[i][j]*ez[i][j] > currmax ) {
					currmax = ez[i][j]*ez[i][j];
				}
			}
		}
		return currmax;
	}
	
	
	/* Mean squared modulus of 2D float array */
	public static float meanSqArray(float[][] ez) {
		// Sums every squared element and divides by the cell count. For {{1, -3}} the result is (1
		// + 9) / 2 = 5.
		int w = ez.length;
		int h = ez[0].length;
		float sum = 0.0F;
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < h; j++) {
				sum += ez[i][j]*ez[i][j];
			}
		}
		float numel = 1.0F*w*h;
		return sum/numel;
	}
	
}
