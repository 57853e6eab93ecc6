package com.daldavel.wrapper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import com.daldavel.towerdefenseplus.normal2.freefull.google.global.android.common.R;
import com.daldavel.wrapper.function.CFunction;
import com.daldavel.wrapper.kernel.CWrapper;
import com.daldavel.wrapper.kernel.CWrapperActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class WrapperUserDefined extends CWrapper {
    private static Bitmap bitmap = null;
    private static Canvas canvas = null;
    private static Paint paint = null;
    private static int[] pixelBuffer;
    private static int TEX_WIDTH = 2048;
    private static int TEX_HEIGHT = 1024;

    private static WrapperUserDefined wrapperUserDefined = new WrapperUserDefined(); 

    private static String      textEncodingType = "UTF-8";
    private static ProgressDialog progressDialog;

    private static CWrapperActivity activity;
    static private GLSurfaceView wrapperView;
    protected class VirtualFile implements Comparable<VirtualFile> {
    	private final static String SYMBOL = "/";
    	protected String name;
    	protected String path;
    	private ArrayList<VirtualFile> child;
    	
    	public VirtualFile(String parents, String child){
    		this.name = child;
    		if (parents != null)
    			this.path = parents + SYMBOL + name;
    		else
    			this.path = name;
    		this.child = new ArrayList<VirtualFile>();
    	}
    	
    	public VirtualFile addFile(String name) {
    		for (int i = 0; i < child.size(); ++i){
    			if (child.get(i).name.equals(name)) {
    				return child.get(i);
    			}
    		}
    		VirtualFile vf = new VirtualFile(path, name);
    		child.add(vf);
    		return vf;
    	}
    	
    	public VirtualFile getChild(int index) {
    		return child.get(index);
    	}
    	
    	public VirtualFile find(String name) {
    		StringTokenizer st = new StringTokenizer(name, SYMBOL);
    		String parents = st.nextToken();
    		for (int i = 0; i < child.size(); ++i) {
				if (child.get(i).name.equals(name))
    				return child.get(i);
    			if (child.get(i).name.equals(parents)){
    				return child.get(i).find(name.substring(parents.length()+1, name.length()));
    			}
    		}
    		return null;
    	}
    	
    	public void sort() {
    		Collections.sort(child);
    		for (int i = 0; i < child.size(); ++i) {
    			child.get(i).sort();
    		}
    	}
    	
    	@Override
    	public int compareTo(VirtualFile another)
    	{
    		return this.name.compareTo(another.name);
    	}

    	@Override
    	public String toString() {
    		return this.name;
    	}
    }
    
    public static void ShowProgressDialog(byte[] originalData) {
        try {
            final String messageStr = new String(originalData, textEncodingType);                
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog =  new ProgressDialog(activity);
                    progressDialog.setMessage(messageStr);                        
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);                                  
                    progressDialog.show();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();  
        }
    }

    public static void KillProgressDialog() {
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void popupMsgBox(final byte[] data) {

		activity.runOnUiThread(new Runnable() {

			public void run() {

				String msg;

				try {
					msg = new String(data, "UTF-8");
				} catch (Exception e) {

					e.printStackTrace();
					return;
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						activity);
				alertDialog.setTitle("TOWER DEFENSE");
				alertDialog.setCancelable(false);
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setMessage(msg);
				alertDialog.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();
			}
		});
	}
    
    public static void popupMsgBoxForAgreement(final byte[] data) {

		activity.runOnUiThread(new Runnable() {

			public void run() {

				String msg;

				try {
					msg = new String(data, "UTF-8");
				} catch (Exception e) {

					e.printStackTrace();
					return;
				}

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						activity);
				alertDialog.setTitle("");
				alertDialog.setCancelable(false);
				alertDialog.setMessage(msg);
				alertDialog.setPositiveButton("ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				alertDialog.show();
			}
		});
	}
    
    public static void Review(final byte[] data) {     
        String msg;
    	try {
            msg = new String(data, "UTF-8");
        }
        catch(Exception e){
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg));
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activity.startActivity(intent);
    }
    
    public static WrapperUserDefined getInstance() {
        return wrapperUserDefined;
    }
    
    public static void DownloadCheckDialog(){
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }
    
    public static void SmsAskDialog() {
    	activity.runOnUiThread(new Runnable() {
            public void run() {
            }
        });
    }
    
    public static void RunThread(final int addr) {
    	new Thread(new Runnable() {
    		public void run() {
    			nativeThreadStart(addr);
    		}
    	}).start();
    }
    
    public void setActivity (CWrapperActivity srcActivity ){
        activity = srcActivity;
    }   
    
    public static native void nativeSmsAgreed();
    public static native void nativeDownloadChecked();
    private static native void nativeThreadStart(long addr);
    
    public static boolean IsOtherSound() {
		final AudioManager	am = (AudioManager)activity.getApplicationContext().getSystemService("audio");
		if (am.isMusicActive()) return true;
		return false;
	}
    
	public static void StopOtherSound(){
		final Context ctx=activity.getApplicationContext();
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");
		ctx.sendBroadcast(i);
	}
	
	private static String GAME_ASSETS_PATH = "common/game_res";
	private static VirtualFile virRoot;
	
	public static void SetTreeOfAtlas(){
		virRoot = wrapperUserDefined.new VirtualFile(null, null);
		AssetManager am =CFunction.getActivity().getAssets();
		String[] list = null;
		try {
			list = am.list(GAME_ASSETS_PATH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < list.length; ++i) {
			String deli = "^";
			StringTokenizer st = new StringTokenizer(list[i].substring(0, list[i].length()-4), deli);
			VirtualFile vf = virRoot; 
			while(st.hasMoreTokens()) {
				vf = vf.addFile(st.nextToken());
			}
		}
		virRoot.sort();
	}

	public static Object GetPathOfAtlasWithoutExt(byte[] _path, int index0, int index1) {
		
		if(virRoot == null)
			SetTreeOfAtlas();
		String path = null;
		try {
			path = new String(_path, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {

		}
		
		VirtualFile vf = null;
		try {
			vf = virRoot.find(path);
			vf = vf.getChild(index0);
			vf = vf.getChild(index1);
			vf = vf.getChild(0);
		} catch (NullPointerException  e) {
			return "";
		}
		return vf.path.substring(0, vf.path.length()-4);
	}

	public static Object GetPathOfNthAtlasInDirWithoutExt(byte[] _subPath, byte[] _fileName, int index) {
		if(virRoot == null)
			SetTreeOfAtlas();
		String subPath = null;
		String fileName = null;
		try {
			subPath = new String(_subPath, "UTF-8"); 
			fileName = new String(_fileName, "UTF-8"); 
		} catch (UnsupportedEncodingException e) {

		}
		VirtualFile vf = null;
		try {
			vf = virRoot.find(subPath + "/" + fileName);
			vf = vf.getChild(index * 2);
		} catch (NullPointerException  e) {
			return "";
		}
		return vf.path.substring(0, vf.path.length()-4);
	}
	
	public static void GotoMoreGames() {
		// Change google play to yours replacing DaldaVel_URL
		String url = activity.getResources().getString(R.string.DaldaVel_URL);
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(myIntent);
	}

	public static void YOUR_CUSTOM_FUNCTION() {
		System.out.println("THIS IS YOUR_CUSTOM_FUNCTION()!!!!!!");
		
	}
	
	/**
	 * Whether the character belongs to one of the Latin ranges; '-' is excluded
	 * so that lines may break after it.
	 */
	public static boolean isLatin(Character ch) {
		if ('-' == ch.charValue())
			return false;
	    return ((ch >= '\u0000' && ch <= '\u024F')
	            || ('\u1E00' <= ch && ch <= '\u1EFF')
	            || ('\u2C60' <= ch && ch <= '\u2C7F')
	            || ('\uA720' <= ch && ch <= '\uA7FF'));
	}
	
	public static int MakeTextImage(byte[] _pStr, int nWidth, int nAlignMode, int nFontSize, int bVertexBuffer) {
		String _str;
		
		try {
			_str = new String(_pStr, "UTF-8");
		} catch(Exception e){
			e.printStackTrace();  
			return 0;
		}
		String _tab = "\t";
		String _tabs = "";
		String str = _str.replaceAll(_tab, _tabs);
		int strCnt = str.length();
		CharSequence pStr = str.subSequence(0, strCnt);
		String str2 = str.replaceAll("fi", "di");
		CharSequence pStr2 = str2.subSequence(0, strCnt);

		int titleHeight=0;
		int titleWidth=0;
		int fontSize = nFontSize;


		if(bitmap==null) {
			bitmap = Bitmap.createBitmap(TEX_WIDTH, TEX_HEIGHT,
					Bitmap.Config.ARGB_8888);
			pixelBuffer = new int[TEX_WIDTH * TEX_HEIGHT];

			canvas = new Canvas(bitmap);
			canvas.setDensity(160);
			paint = new Paint();

			Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			paint.setTypeface(font);
			paint.setARGB(255, 255, 255, 255);
			paint.setAntiAlias(true);
			paint.setLinearText(false);
		}

		int x = 0;
		paint.setTextSize(fontSize);

		if (nAlignMode == 0) {
			paint.setTextAlign(Paint.Align.LEFT);
			x = 0;
		} else if (nAlignMode == 1) {
			paint.setTextAlign(Paint.Align.CENTER);
			x = nWidth / 2;
		} else if (nAlignMode == 2) {
			paint.setTextAlign(Paint.Align.RIGHT);
			x = nWidth;
		}

		Paint.FontMetricsInt pFontMetric = paint.getFontMetricsInt();
		int ascentOffset = -pFontMetric.top;
		int rollHeight = pFontMetric.descent + (pFontMetric.top - pFontMetric.ascent) + 2;
		if((ascentOffset + rollHeight) % 2 != 0)
		    ++rollHeight;

		float testWidthFit = paint.breakText("fit", true, 1000, null);
		int isCJK = 0;
		if (testWidthFit == 2)
		{
			isCJK = 1;
		}

		int drawPos = 0;
		int y = 2;
		while (drawPos < strCnt) {
			int baseY = y + ascentOffset;
			int maxChar = 0;

			if (isCJK == 1) {
				maxChar = paint.breakText(pStr2, drawPos, strCnt, true, nWidth, null);
			} else {
				maxChar = paint.breakText(pStr, drawPos, strCnt, true, nWidth, null);
			}

			// Avoid breaking inside a Latin word: move the break back to a whitespace or non-Latin character.
			for (; maxChar > 1; maxChar--) {
				int specialCharPos = drawPos + maxChar;
				if (specialCharPos >= strCnt || true != isLatin(pStr2.charAt(specialCharPos))
						|| Character.isWhitespace(pStr2.charAt(specialCharPos)))
					break;
			}

			int specialCharPos = drawPos+(maxChar);
			if( specialCharPos < strCnt){
				if( true == Character.isWhitespace( pStr2.charAt(specialCharPos) ) )
					maxChar++;
			}

			int idx;
			for (idx = 0; idx < maxChar && '\n' != pStr2.charAt(drawPos + idx); idx++) {
			}
			int advance;
			if (idx < maxChar) {
				// the line ends at '\n', which is skipped
				advance = idx + 1;
				maxChar = idx;
			} else {
				advance = maxChar;
			}

			canvas.drawText(pStr, drawPos, drawPos + maxChar, x, baseY - pFontMetric.descent + 1, paint);

			int testThisLine = (int) paint.measureText(pStr, drawPos, (drawPos+maxChar));
			if (titleWidth < testThisLine)
				titleWidth = testThisLine;
			drawPos += advance;

			titleHeight = baseY + rollHeight;
			y = titleHeight;
		}

		if (titleWidth > nWidth)
			titleWidth = nWidth;
		int result = (titleWidth & 0xFFFF) << 16 | (titleHeight & 0xFFFF);

		x = 0;
		if (bVertexBuffer == 0) {
			if (nAlignMode == 1)
				x = (nWidth - titleWidth) / 2;
			else if (nAlignMode == 2)
				x = nWidth - titleWidth;
		}

		int pX = 1; // power of two
		while (nWidth > pX) pX *= 2;
		int pY = 1; 
		while (titleHeight > pY) pY *= 2;
		bitmap.getPixels(pixelBuffer, 0, pX, x, 0, Math.min(pX, TEX_WIDTH - x), pY);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		nativeSetTextImageBuffer(pixelBuffer);
		nativeSetTextImageWidth(pX);
		nativeSetTextImageHeight(pY);
																		
		return result;
		
	}

	public static void jNative_SendMail(String recv, String title, String msg) {
		// validation check
		if( recv == null || 0 >= recv.length() || title == null || 0 >= title.length() || msg == null || 0 >= msg.length() )
			return;
			
		Intent sendEmail = new Intent(Intent.ACTION_SEND);
		sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] {recv});
		sendEmail.putExtra(Intent.EXTRA_SUBJECT, title);
		sendEmail.putExtra(Intent.EXTRA_TEXT, msg);
		sendEmail.setType("text/plain");		
	
		ResolveInfo best = null;
		for (final ResolveInfo info : activity.getPackageManager().queryIntentActivities(sendEmail, 0))
			if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
		if (best != null)
		{
			sendEmail.setClassName(best.activityInfo.packageName, best.activityInfo.name);
			activity.startActivity(sendEmail);
		}
		else{
			activity.startActivity(sendEmail);
		}
	}

	public static boolean IsPlaying(int closeType) {
		return true;
	}

    private static native void nativeSetTextImageBuffer(int[] pBuffer);
    private static native void nativeSetTextImageHeight(int nHeight);
    private static native void nativeSetTextImageWidth(int nWidth);
}
