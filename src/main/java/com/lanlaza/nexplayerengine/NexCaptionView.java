/*
 * Routes caption data and style settings from the player to one of four renderers (CEA608, EIA708,
 * timed text or WebVTT), chosen by a numeric caption type and a cc mode held in static fields. The
 * type is fixed either by setCaptionType or, when the stored type is 1, by the first caption
 * passed to setData, and both can replace the renderer for that type with a fresh one. The style
 * setters, setData, clear and onDraw switch on the same type, and in those switches the CEA608 and
 * EIA708 cases act only when the cc mode is 0 or 1 respectively. setSafeArea and
 * setCaptionRenderArea turn view and video sizes into the area each renderer draws in, and onDraw
 * paints the active renderer straight onto this view's canvas once a caption has been stored.
 */
package com.lanlaza.nexplayerengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.lanlaza.nexplayerengine.NexClosedCaption.CaptionColor;

public class NexCaptionView extends ViewGroup 
{
	public static final String LOG_TAG = "NexCaptionViewer";	

	/**
	 * Last caption accepted by setData; onDraw draws nothing while it is null.
	 */
	private NexClosedCaption                 m_caption = null;

	private NexEIA708CaptionView            m_EIA708Renderer;	
	private NexEIA708Struct                 m_EIA708CC;
	
	private boolean                         isEIA708Enable = false;
	private NexCaptionRendererForTimedText  m_CaptionRendererForTimedText;
	private NexCaptionRendererForWebVTT     m_CaptionRendererForWebVTT = null;
	/**
	 * Static, so the caption type and cc mode are shared by every instance of this view: setting
	 * them on one changes which renderer all instances dispatch to.
	 */
	private static int                      m_captionType = 0;
	private static int                            m_ccMode = 0;
	
	private NexCaptionRenderer 	         m_CEA608Renderer = null;
	private static Canvas m_canvas;
	
	//EIA708 Data and properties
	private int                             eia708ServiceNo = 0; 
	private byte[]                          eia708Data;
	private int                             eia708Len = 0;		
	/** Time Text Caption **/
	private int[]                           timedtextRegion = null;
		
	/**
	 * Safe-area percentages for width and height, used by setCaptionRenderArea to shrink the area
	 * on each side; null until setSafeArea is called, and left at zero when the CEA608 border is
	 * used instead.
	 */
	private float[]                         m_safeArea = null;	
	
	private Context m_context = null;
	/**
	 * Shared WRAP_CONTENT layout params given to each renderer created by the constructors,
	 * setCaptionType and setData.
	 */
	private ViewGroup.LayoutParams params = null;
	
	public final int CAPTION_EDGE_ATTR_NONE = 0;
	public final int CAPTION_EDGE_ATTR_DROP_SHADOW = 1;
	public final int CAPTION_EDGE_ATTR_RAISED = 2;
	public final int CAPTION_EDGE_ATTR_DEPRESSED = 3;
	public final int CAPTION_EDGE_ATTR_UNIFORM = 4;

	
	private byte[] m_byteData = null;	
	private int m_serviceNO = 0;
	private int m_dataLen = 0;
	
	public NexCaptionView(Context context) 
	{
		super(context);		
		m_context = context;
		// ViewGroup skips onDraw by default; without this call onDraw would not run and no caption
		// would be painted.
		setWillNotDraw(false);
		params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);		
		// Creates all four renderers up front so any setter can reach a renderer right after this
		// constructor; later type changes replace the one in use.
		m_CEA608Renderer = new NexCaptionRenderer(context, 10, 10);
		m_EIA708Renderer = new NexEIA708CaptionView(context);
		m_EIA708CC = new NexEIA708Struct();		
		m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(context);	
		m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT(context);
		m_CEA608Renderer.setLayoutParams(params);
		m_EIA708Renderer.setLayoutParams(params);
		m_CaptionRendererForTimedText.setLayoutParams(params);
		m_CaptionRendererForWebVTT.setLayoutParams(params);
	}
	
    public NexCaptionView(Context context, AttributeSet attrs ) 
    {
        // Unlike the single-argument constructor, this one creates no renderer, so setCaptionType
        // or setData must create the one for the current type before a setter or draw reaches it.
        super(context, attrs);       
        setWillNotDraw(false);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
        m_context = context;
    }

    public NexCaptionView(Context context, AttributeSet attrs, int defStyle, int aa) 
    {
        super(context, attrs);        
        m_context = context;
        setWillNotDraw(false);
    }
    
    /**
     * Stores the type and mode, then replaces the renderer for that type with a new instance, so
     * styles applied before this call are lost and must be set again afterwards. For 0x11 a
     * renderer and a new 708 struct are created only when cc_mode is 1; for a type outside the
     * listed cases only the two fields change.
     */
    public void setCaptionType(int type, int cc_mode )
    {
        m_captionType = type;
        m_ccMode = cc_mode;

        if ( type == 0x14 || type == 0x15 ) { //CEA608        	
            m_CEA608Renderer = new NexCaptionRenderer(m_context, 10, 10);        	
            m_CEA608Renderer.setLayoutParams(params);            
        } else if( type == 0x11 && m_ccMode == 1 ) { //EIA708             
        	Log.d( LOG_TAG, "Init 708 struct setcaption" );
        	m_EIA708Renderer = new NexEIA708CaptionView( m_context );
            m_EIA708CC	= new NexEIA708Struct();
            m_EIA708Renderer.setLayoutParams(params);            
        } else if( type == 0x20 || type == 0x25 ) { //Timed Text
            m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(m_context);
            m_CaptionRendererForTimedText.setLayoutParams(params);
        } else if( type == 0x30 ) { 
        	m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT(m_context);
        	m_CaptionRendererForWebVTT.setLayoutParams(params);
        } 
    }
    
    /**
     * Keeps the caller's array, which setCaptionRenderArea reads as left, top, width and height in
     * video pixels; it must hold at least four values and takes effect only on the next
     * render-area call.
     */
    public void setTimedTextRegion( int[] data )
    {
    	timedtextRegion = data;    	
    }

    public void setDefaultFontSize( float size ) 
    {
    	
    }    
        
    /**
     * Forwards straight to the CEA608 renderer without checking the caption type or cc mode.
     */
    public void setCEA608Mode( int mode ) {
    	m_CEA608Renderer.setMode(mode);
    }       
    
    /* 
     * This is the Interface for EIA708 data
     */
    
	public void setEIA708Data(int serviceNo, byte[] data, int len) 
	{
		// Stores the caller's array by reference, without copying, together with the service
		// number and length.
		eia708ServiceNo = serviceNo;
		eia708Data = data;
		eia708Len = len;
	}
    
	/* Sets the safe area margins; for CEA608 they are passed to the renderer as its border */
    public void setSafeArea( int width, int height )
    {
    	// The array is created on every call, so setCaptionRenderArea enters its safe-area branch
    	// afterwards; for CEA608 in cc mode 0 it stays at zero and the margins go to the renderer
    	// as its border instead.
    	m_safeArea = new float[2];
    	m_safeArea[0] = 0.0F;
    	m_safeArea[1] = 0.0F;
    	
    	if( ( m_captionType == 0x14 || m_captionType == 0x15 ) && m_ccMode == 0 )
    	{
    		m_CEA608Renderer.setM_border_X(width);
    		m_CEA608Renderer.setM_border_Y(height);
    	} else {
    		// Other types keep the values as percentages; setCaptionRenderArea takes that share of
    		// half the view size from each side.
    		m_safeArea[0] = width;
    		m_safeArea[1] = height;
    	}    
    	
    } 
        
    //View Properties
    public void setCaptionRenderArea ( int vWidth, int vHeight, int videoWidth, int videoHeight, int x, int y )
    {
    	// Working copies of the area; x, y, vWidth and vHeight keep the unadjusted values because
    	// the CEA608 case below uses them, its margin having been applied as a border.
    	int fixedvWidth = vWidth;
    	int fixedvHeight = vHeight;
    	
    	int fixedX = x;
    	int fixedY = y;
    	
    	Log.d( LOG_TAG, "Call setCaptionRenderArea. left: " + fixedX + " / top: " + fixedY);
    	Log.d( LOG_TAG, "Call setCaptionRenderArea. vWidth: " + fixedvWidth + " / vHeight: " + fixedvHeight);
    	
    	if( m_safeArea != null )
    	{
    		// Each side is inset by the percentage of half the size, so the total cut is that
    		// percentage of the full size. Example: vWidth 1920, x 0 and safe area 10 give fixedX
    		// 0 + 960 * 0.1 = 96 and fixedvWidth 1920 - 2 * 96 = 1728. The half size uses integer
    		// division, so an odd size is rounded down first.
    		fixedX += (int)( ( fixedvWidth / 2 ) * ( m_safeArea[0] / 100.0F ) );
    		fixedY += (int)( ( fixedvHeight / 2 ) * ( m_safeArea[1] / 100.0F ) );
    		
    		Log.d( LOG_TAG, "Call setCaptionRenderArea. fixedLeft: " + fixedX + " / fixedTop: " + fixedY);
    		
    		fixedvWidth -= ( (fixedX-x) * 2 );
    		fixedvHeight -= ( (fixedY-y) * 2 );
    		
    		Log.d( LOG_TAG, "Call setCaptionRenderArea. fixedvWidth: " + fixedvWidth + " / fixedvHeight: " + fixedvHeight);
    	}
    	
    	// Scales video pixels to view pixels against the larger video dimension. Example:
    	// fixedvWidth 1728 for a 1920x1080 video gives 1728 / 1920 = 0.9.
    	float scaleRatio = (float)(fixedvWidth)/(float)(Math.max(videoHeight, videoWidth));
      	Log.d( LOG_TAG, "Call setCaptionRenderArea. caption type: " + m_captionType);
      	Log.d( LOG_TAG, "Call setCaptionRenderArea. caption scale: " + scaleRatio);
      	
    	// Runs for every caption type, not only timed text, whenever a region has been set.
    	if( timedtextRegion != null && m_CaptionRendererForTimedText != null )
    	{
          	Log.d( LOG_TAG, "Call setCaptionRenderArea. timedtextRegion = " + timedtextRegion);
    		m_CaptionRendererForTimedText.setScaleRatio(scaleRatio);
    		// Region values are scaled, then shifted by the inset origin. Example: region {100,
    		// 50, 400, 80}, scale 0.5, fixedX 96 and fixedY 54 give left 146, top 79, right 146 +
    		// 200 = 346 and bottom 79 + 40 = 119.
    		Rect textBox = new Rect( (int)(timedtextRegion[0]*scaleRatio)+fixedX, 
    				                 (int)(timedtextRegion[1]*scaleRatio)+fixedY,
    				                 (int)(timedtextRegion[0]*scaleRatio)+fixedX+ (int)(timedtextRegion[2]*scaleRatio), 
    				                 (int)(timedtextRegion[1]*scaleRatio)+fixedY+ (int)(timedtextRegion[3]*scaleRatio)
    				                );
          	Log.d( LOG_TAG, "Call setCaptionRenderArea. caption textBox: " + textBox);
    		m_CaptionRendererForTimedText.setTextBoxOnLayout(textBox);    		
    	}
    	    	
    	switch( m_captionType )
    	{
    		case 0x11: //EIA 708
    			if( m_ccMode == 1 ) {
    			    Log.d( LOG_TAG, "Call setCaptionRenderArea EIA708 " );
    				m_EIA708Renderer.setDisplayArea(fixedX, fixedY, fixedvWidth, fixedvHeight);     				    								
    			}
    			break;
    		case 0x14: //CEA 608
    		case 0x15: 
    			if( m_ccMode == 0 )
    			{
    					// Passes the unadjusted area, since the CEA608 safe area was already given
    					// to the renderer as a border in setSafeArea.
    					m_CEA608Renderer.setRenderArea(x, y, vWidth, vHeight);	
    			}
    			break;
    		// Only 0x25 is listed here; for 0x20 this method sets just the text box above.
    		case 0x25: //Timed Text
    			m_CaptionRendererForTimedText.setVideoSizeInformation( fixedvWidth, fixedvHeight, videoWidth, videoHeight, fixedX, fixedY );
    			break;    		
    		case 0x30:
    			m_CaptionRendererForWebVTT.setVideoSizeInformation( fixedvWidth, fixedvHeight, videoWidth, videoHeight, fixedX, fixedY );
    			break;
    	}
    } 
    
    
    /**
     * Like the setters after it, forwards to the renderer for the current type; the CEA608 and
     * EIA708 cases act only in cc mode 0 and 1, and a type with no case drops the call without any
     * effect.
     */
    public void setFGCaptionColor( CaptionColor color, int alpha )
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setFGCaptionColor( color, alpha );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setFGCaptionColor( color, alpha );	
				}
				break;
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setFGCaptionColor( color, alpha );    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setFGCaptionColor( color, alpha );
	        	break;
    	}
    }
    
    public void setBGCaptionColor( CaptionColor color, int alpha )
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setBGCaptionColor( color, alpha );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setBGCaptionColor(color, alpha);	
				}
				break;
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setBGCaptionColor( color, alpha );    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setBGCaptionColor( color, alpha );
	        	break;
	    }
    }
    
	/**
	 * CEA608 has no case here, so strokes are not applied to it, and the EIA708 renderer receives
	 * no alpha.
	 */
	public void setCaptionStroke( CaptionColor color, int alpha, float strokeWidth )
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setCaptionStroke( color, strokeWidth );
			    }
			    break;		
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setCaptionStroke( color, alpha, strokeWidth );    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setCaptionStroke( color, alpha, strokeWidth );
	        	break;
    	}
    }
    
    
    public void setCaptionWindowColor( CaptionColor color, int alpha )
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setCaptionWindowColor( color, alpha );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setWindowColor(color, alpha);	
				}
				break;
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setCaptionWindowColor( color, alpha );    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setCaptionWindowColor( color, alpha );
	        	break;
    	}
	}

    /**
     * The size is truncated to int for every renderer except timed text, which takes the float;
     * for example 17.8 becomes 17.
     */
    public void changeFontSize(float size) 
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.changeFontSize( (int)size );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.changeTextSize( (int)size );	
				}
				break;
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setFontSize(size);    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setTextSize( (int)size );
	        	break;
    	} 
    }
    
    /**
     * No case for 0x30, so bold is not forwarded to the WebVTT renderer.
     */
    public void setBold(boolean bold)     
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setBold(bold);
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setBold( bold );	
				}
				break;			
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setBold( bold );    	
		    	break;	  
    	}
    }
    
    
    
    public void setShadow(boolean shadow, CaptionColor color, int alpha)     
    {       
    	
    	// A null color defaults to black and a negative alpha to fully opaque 255 before dispatch.
    	if( color == null )
    	{
    		color = CaptionColor.BLACK;  
    	}
    	
    	if( alpha < 0 )
    	{
    		alpha = 255;
    	}
    	
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setShadowWithColor( shadow, color, alpha );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setShadowWithColor(shadow, color, alpha);	
				}
				break;
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setShadowWithColor( shadow, color, alpha );    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setShadowWithColor( shadow, color, alpha );
	        	break;
    	}    	
    }
    
    public void setFonts(Typeface regular, Typeface bold, Typeface italic, Typeface boldItalic) 
    {
    	switch( m_captionType )
    	{
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setFonts( regular, bold, italic, boldItalic );
			    }
			    break;
			case 0x14:
			case 0x15:
				if( m_ccMode == 0 )
				{
					m_CEA608Renderer.setFonts(regular, bold, italic, boldItalic);	
				}
				break;			
	        case 0x20:
	        case 0x25:
		    	m_CaptionRendererForTimedText.setFonts(regular, bold, italic, boldItalic);    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setFonts( regular, bold, italic, boldItalic );
	        	break;
    	}    
    }
    
    public void setRaise( boolean raise )
    {
    	switch( m_captionType )
    	{    		
	        case 0x11:
	        	if( m_ccMode == 1 ) { 	        	
                    m_EIA708Renderer.setRaise(raise);
	        	}
		        break;
		        
	        case 0x14:
	        case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.setRaise(raise);	
            	}		    	
				break;				        	            
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.setRaise(raise);    	
		    	break;
	        case 0x30:
		    	
		    	m_CaptionRendererForWebVTT.setRaised(raise);
		    	break;    
		        
    	}
    }
    
    public void setDepressed( boolean depressed)
    {
    	switch( m_captionType )
    	{    		
	        case 0x11:
	        	if( m_ccMode == 1 ) { 	        	
                    m_EIA708Renderer.setDepressed(depressed);
	        	}
		        break;
		        
	        case 0x14:
	        case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.setDepressed(depressed);	
            	}		    	
            	break;				        	            
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.setDepressed(depressed);    	
		    	break;
	        case 0x30:
		    	
		    	m_CaptionRendererForWebVTT.setDepressed(depressed);
		    	break;    		        		        
    	}
    }

    /**
     * No case for 0x11, so uniform edges are not forwarded to the EIA708 renderer.
     */
    public void setUniform( boolean uniform)
    {
    	switch( m_captionType )
    	{    		
	        
	        case 0x14:
	        case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.setUniform(uniform);	
            	}		    	
            	break;				        	            
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.setUniform(uniform);    	
		    	break;
	        case 0x30:
		    	m_CaptionRendererForWebVTT.setUniform(uniform);
		    	break;
    		        		        
    	}
    }
    
    /**
     * Resets edges only on the renderer for the current type; the others are not called.
     */
    public void resetEdgeEffect() {
    		switch( m_captionType )
    		{
	        	case 0x11:	        	
			        if( m_ccMode == 1 ) {
			            m_EIA708Renderer.resetEdgeEffect();
			        }
			        break;
			    case 0x14:
			    case 0x15:
			    	if( m_ccMode == 0 )
			    	{
			    		m_CEA608Renderer.resetEdgeEffect();
			    	}
			    	break;	
	            case 0x20:
	            case 0x25:
	        		m_CaptionRendererForTimedText.resetEdgeEffect();	
	          		break;
	            case 0x30:
	              	m_CaptionRendererForWebVTT.resetEdgeEffect();
	              	break;
    		}
    }
    
    public void initCaptionStyle() 
    {
    	switch( m_captionType )
    	{        		        
			case 0x14:
			case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.initCaptionStyle();	
            	}		    	
            	break;				        	                     		
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.initCaptionStyle();    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.initCaptionStyle();
	        	break;	        	
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.initCaptionStyle();
			    }
			    break;
    	}
    }
    
    public void setEmbossSpecular( float specular ) 
    {
    	switch( m_captionType )
    	{        		        
			case 0x14:
			case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.setEmbossSpecular(specular);	
            	}		    	
            	break;				        	                     		
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.setEmbossSpecular(specular);    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setEmbossSpecular(specular);
	        	break;  
	        	
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setEmbossSpecular( specular );
			    }
			    break;		
    	}
    }
    
    public void setEmbossBlurRadius( float blur )
    {
    	switch( m_captionType )
    	{        		        
			case 0x14:
			case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.setEmbossBlurRadius(blur);	
            	}		    	
            	break;				        	                     		
			case 0x20:
			case 0x25:
		    	m_CaptionRendererForTimedText.setEmbossBlurRadius(blur);    	
		    	break;
	        case 0x30:
	        	m_CaptionRendererForWebVTT.setEmbossBlurRadius(blur);
	        	break;
	        case 0x11:	        	
			    if( m_ccMode == 1 ) {
			        m_EIA708Renderer.setEmbossBlurRadius( blur );
			    }
			    break;			        	
    	}    	
    }
    
    
	public int setData( final NexClosedCaption caption ) 
	{		
		// A stored type of 1 lets the first caption choose the type: a new renderer is created for
		// caption.getTextType(), and that type is stored so later calls skip this block. A caption
		// whose type fits no branch, including 0x14 or 0x15 outside cc mode 0 and 0x11 outside cc
		// mode 1, returns 1 and is not stored.
		if( m_captionType == 1 )
		{
			Log.d( LOG_TAG, "Call setData general - caption type: " + caption.getTextType() );
			if( ( caption.getTextType() == 0x14 ||
                caption.getTextType() == 0x15 
              )  && m_ccMode == 0 
             )
			{
 				m_CEA608Renderer = new NexCaptionRenderer(m_context, 10, 10);
 				m_CEA608Renderer.setLayoutParams(params);  
 				m_captionType = caption.getTextType();
			} else if( caption.getTextType() == 0x11 && m_ccMode == 1  ) {
				Log.d( LOG_TAG, "Init 708 struct");
				m_EIA708Renderer = new NexEIA708CaptionView( m_context );
	            m_EIA708CC	= new NexEIA708Struct();
	            m_EIA708Renderer.setLayoutParams(params);			
				m_captionType = caption.getTextType();				
			} else if( caption.getTextType() == 0x20 || caption.getTextType() == 0x25 ) {
				m_CaptionRendererForTimedText = new NexCaptionRendererForTimedText(m_context);
				m_CaptionRendererForTimedText.setLayoutParams(params);	
				m_captionType = caption.getTextType();
			} else if( caption.getTextType() == 0x30 ) {
				m_CaptionRendererForWebVTT = new NexCaptionRendererForWebVTT( m_context );
				m_CaptionRendererForWebVTT.setLayoutParams(params);	
				m_captionType = caption.getTextType();				
			} else {
				return 1;
			}
		}
	
		// Stored before dispatch, so onDraw starts drawing even when the switch below returns 1.
		m_caption = caption;
    	
    	Log.d( LOG_TAG, "Call setData. caption type: " + m_captionType );
        // Returns 0 when a renderer took the caption and 1 when the type or cc mode matches no
        // renderer.
        switch( m_captionType )
        {  
        	case 0x14:
        	case 0x15:        		
            	if( m_ccMode == 0 )
            	{            		
            		Log.d( LOG_TAG, "Call setData to 608 caption type" );
            		m_CEA608Renderer.SetData( m_caption );
            		return 0;
            	}            	        		        		
        		break;
        	case 0x11: //EIA 708            	            	
	            if( m_ccMode == 1 ) {
	            	Log.d( LOG_TAG, "Call setData to eia708 caption type" );
	            	// The struct is handed to the renderer on each call, then filled from the
	            	// caption's 708 service number, bytes and length; a false result from
	            	// SetSourceByteStream makes setData return 1.
	            	m_EIA708Renderer.setEIA708CC( m_EIA708CC ); 
	                if( m_EIA708CC.SetSourceByteStream( caption.mCEA708ServiceNO, caption.mCEA708Data, caption.mCEA708Len ) ) 
	                {
	                	return 0;
	                }
	            }    	 
        		break;
    		case 0x20:
    		case 0x25:
    			m_CaptionRendererForTimedText.setData( m_caption );    	
    			return 0;
    		case 0x30:
    		{
    			m_CaptionRendererForWebVTT.setData( m_caption );                
    			return 0;
    		}
    	}
        return 1;
	}
	
	public void clear() 
	{
		Log.d( LOG_TAG, "Call clear. caption type: " + m_captionType );
		// Empties the active renderer's content but leaves m_caption set, so onDraw keeps
		// dispatching to that renderer.
		switch( m_captionType )
		{
			case 0x14:
			case 0x15:
            	if( m_ccMode == 0 )
            	{
					m_CEA608Renderer.makeBlankData();
            	}            	 
				break;
			case 0x11: //EIA 708
				if( m_ccMode == 1 )
				{
					m_EIA708Renderer.clearCaptionString();
					// Marks the 708 renderer for update after its text is cleared, as onDraw also
					// does after each draw.
					m_EIA708Renderer.setValidateUpdate( true );
				}
				break;
			case 0x20:
			case 0x25:
				m_CaptionRendererForTimedText.clear();
				break;
			case 0x30:
				m_CaptionRendererForWebVTT.clear();
              	break;
		}
	}

    
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		Log.d( LOG_TAG, "Call dispatchDraw." );
		
		// Nothing is drawn until setData has stored a caption.
		if( m_caption == null ) { //if null, return
			return;
		}
    	
    	
    	Log.d( LOG_TAG, "Call dispatchDraw. caption type: " + m_captionType + " / ccMode: " + m_ccMode );
    	
    	switch( m_captionType )
    	{
    		case 0x11: //EIA-708    			
    			if( m_ccMode == 1 )
    			{
    				Log.d( LOG_TAG, "Call dispatchDraw-eia708" );    				
        			// Renderers are drawn straight onto this view's canvas by calling their draw,
        			// not through child layout.
        			m_EIA708Renderer.draw(canvas);
    				m_EIA708Renderer.setValidateUpdate( true );
    			}    			
    			break;
    		case 0x14: //EIA-608
    		case 0x15:        			
    			if(m_ccMode == 0)
    			{
    				Log.d( LOG_TAG, "invalidate 608 caption view" );
    				m_CEA608Renderer.draw(canvas);
    			}
    			break;
    		case 0x20:
    		case 0x25:
    			m_CaptionRendererForTimedText.draw(canvas);
    			break;
    		case 0x30:
    			m_CaptionRendererForWebVTT.draw( canvas);
    			break;    		
    	}    		
    	
	}

	/**
	 * Lays out nothing; each renderer's position comes from setCaptionRenderArea and setSafeArea
	 * instead.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		
	}
   	
}
