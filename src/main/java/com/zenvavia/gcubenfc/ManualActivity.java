/*
 * Shows the user guide PDF from app assets full screen, choosing the Korean file when the locale
 * language is "ko" and the English file for any other language.
 */
package com.zenvavia.gcubenfc;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.github.barteksc.pdfviewer.PDFView;

public class ManualActivity extends Activity {

    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Both window calls come before setContentView, which requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    		   WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        setContentView(R.layout.activity_manual);
        
        pdfView = (PDFView) findViewById(R.id.pdfview_manual);
        
        if (getResources().getConfiguration().locale.getLanguage().toLowerCase().equals("ko")) {
        	// Pages scroll vertically by swipe, and a double tap zooms.
        	pdfView.fromAsset("GCube_NFC_UserGuide_KR.pdf")	        		
	        		.enableSwipe(true).swipeHorizontal(false)
            		.enableDoubletap(true).load();
        } else {
        	pdfView.fromAsset("GCube_NFC_UserGuide_EN.pdf")	        		
	        		.enableSwipe(true).swipeHorizontal(false)
            		.enableDoubletap(true).load();
        }
    }
}
