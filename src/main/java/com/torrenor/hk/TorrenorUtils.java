package com.torrenor.hk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.torrenor.hk.content.login.LoginManager;
import com.torrenor.hk.helper.http.APIService;
import com.torrenor.hk.object.jsonbean.mtel.Content;
import com.torrenor.hk.object.jsonbean.mtel.InitObject;
import com.torrenor.hk.object.jsonbean.mtel.PackingObject;
import com.torrenor.hk.object.jsonbean.mtel.ProductObject;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class TorrenorUtils {
	private static ArrayList<ProductObject> productPackingList;
	
	public static String getShareLink(Context mContext) {
		//BB member get BB member's refID
		String shareLink = "http://shop.example/BeautyBox";
		String williamTier = LoginManager.getWilliamTier(mContext);
		InitObject readObject = CacheManager.loadInit(mContext);
		// A ref parameter is appended only for tiers other than the three listed and a non-empty
		// referral_id. These are the same conditions, negated, that getShareContent checks, so
		// change both together to keep the link and the message matched.
		if (readObject != null
				&& !williamTier.equals("GuestLogin")
				&& !williamTier.equals("NonBBUser")
				&& !williamTier.equals("InactiveBeautyBox")
				&& LoginManager.getMemberInfo(mContext).referral_id != null
				&& !LoginManager.getMemberInfo(mContext).referral_id.isEmpty()) {
			shareLink += "?ref=" + LoginManager.getMemberInfo(mContext).referral_id;
		}
		
		return shareLink;
	}
	
	public static String getShareContent(Context mContext) {
		String message = "";
		String williamTier = LoginManager.getWilliamTier(mContext);
		InitObject readObject = CacheManager.loadInit(mContext);
		
		if(readObject != null) {
			// If readObject is null, the result is an empty string.
			if (williamTier.equals("GuestLogin")
					|| williamTier.equals("NonBBUser")
					|| williamTier.equals("InactiveBeautyBox") 
					|| LoginManager.getMemberInfo(mContext).referral_id == null 
					|| LoginManager.getMemberInfo(mContext).referral_id.isEmpty()) {
				message = readObject.fbNonBBMessage;
			}else{
				// The placeholder token in the cached message is replaced with the member's
				// referral id.
				message = readObject.fbBBMessage.replace("***referencenumber***", LoginManager.getMemberInfo(mContext).referral_id);
			}	
		}
		return message;
	}
	
	
	public static void facebookReferBeautyBox(Context mContext) {
		//for recommending FB app
		OnPublishListener onPublishListener = new OnPublishListener() {

			@Override
			public void onComplete(String threadId) {
				Log.d("SimpleFacebook", "Published successfully. The new post id = " + threadId);
			}
			
		};

		String appName = "Beauty App";
		String description = TorrenorUtils.getShareContent(mContext);
		String appLink = TorrenorUtils.getShareLink(mContext);
		
		Feed feedV2 = new Feed.Builder()
	    .setName(appName)
	    .setDescription(description)
	    .setLink(appLink)
	    .build();

		SimpleFacebook.getInstance().publish(feedV2, true, onPublishListener);
	}

	public static void facebookSkinCV(Context mContext, int code) {
		//for recommending FB app
		OnPublishListener onPublishListener = new OnPublishListener() {

			@Override
			public void onComplete(String threadId) {
				Log.d("SimpleFacebook", "Published successfully. The new post id = " + threadId);
			}
			
		};
		
		String name = "";
		String description = "";
		String link = "";
		String picture = "";
		
		// Only the first content entry of the SkinCV page is used.
		ArrayList<Content> mContents = CacheManager.getContentList(mContext, "SkinCV", "SkinCVPage");
		Content mContent = mContents != null && mContents.size() > 0 ? mContents.get(0) : null;
		
		if (mContent != null) {
			// 5582: booking record page, anything else: result page
			if (code == 5582) {
				Log.d("Alex", "Native Facebook share on Skin CV Booking record page");
				name = mContent.title;
				description = mContent.description1;
				link = mContent.description2;
				// The loop does not break, so the last ShareImage entry wins. If there is none,
				// picture stays an empty string.
				for (int i = 0; i < mContent.mediaLib.size(); i++) {
					if (mContent.mediaLib.get(i).type.equals("ShareImage")) {
						picture = mContent.mediaLib.get(i).url;
					}
				}
				
			} else {
				Log.d("Alex", "Native Facebook share on Skin CV Result Page");
				name = mContent.subtitle;
				description = mContent.description3;
				link = mContent.description4;
				for (int i = 0; i < mContent.subMediaLib.size(); i++) {
					if (mContent.subMediaLib.get(i).type.equals("ShareImage")) {
						picture = mContent.subMediaLib.get(i).url;
					}
				}
			}
			
			Feed feedV2 = new Feed.Builder()
		    .setName(name)
		    .setDescription(description)
		    .setLink(link)
		    .setPicture(picture)
		    .build();
			
			SimpleFacebook.getInstance().publish(feedV2, true, onPublishListener);

		} else {
			Log.d("Alex", "Unable to retrive Facebook share data from getContent / CMS");
		}
		
		
	}
	
	
	
	public static Bitmap cropProfilePic(Context mContext, Bitmap profilePic) {
	    // Decode an input stream into a bitmap.
	    Bitmap bmp_main = BitmapFactory.decodeResource(mContext.getResources(), 
	    		R.drawable.slidemenu_profile_image_default);
	    // Bitmaps from decodeResource are immutable, and a Canvas needs a mutable bitmap, hence
	    // the ARGB_8888 copy.
	    Bitmap mutableBitmap_main = bmp_main.copy(Bitmap.Config.ARGB_8888, true);
	    
	    // Create a canvas.
	    Canvas canvas = new Canvas(mutableBitmap_main);

	    // Create paint to provide smooth edges. Create a mask.
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    // SRC_ATOP draws the photo only where the placeholder already has pixels and keeps the
	    // placeholder's alpha, so the default image's shape acts as the mask.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

	    // The photo is cropped to exactly the placeholder's size so that drawing it at 0,0 covers
	    // the whole mask.
	    Bitmap bmp_sub = scaleCenterCrop(profilePic, mutableBitmap_main.getWidth(), mutableBitmap_main.getHeight());
	    
	    // Draw.
	    canvas.drawBitmap(bmp_sub, 0, 0, paint);        

	    return mutableBitmap_main;
	}
	
	
	/** Reads the first row's first column and closes the cursor; null for a null cursor or no row. */
	public static String readFirstString(Cursor cursor) {
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The HTML as base64, for WebView.loadData with the "base64" encoding, so that '#' and '%' in it
	 * are not read as URL syntax. Null stays null (a blank page).
	 */
	public static String toBase64(String html) {
		return html == null ? null : Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING);
	}

	/**
	 * Decodes the image halved while its longer side stays above size, not at full size, so that
	 * getResizedBitmap to size still runs (and rotates) on it. Null when the file does not decode.
	 */
	public static Bitmap decodeForResize(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) > size)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight, int imageRotation) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		// The bitmap is only ever shrunk, never enlarged. For example, 2000x1000 into 800x800
		// gives 0.4 and 0.8, so scale is 0.4 and the result is 800x400.
		if(width > newWidth || height > newHeight) {
			Log.d("getResizedBitmap", "rotation: " + imageRotation);
			
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			//take the smaller factor so that both sides fit the target dimensions
			float scale = scaleWidth<scaleHeight?scaleWidth:scaleHeight;
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// RESIZE THE BIT MAP
			matrix.postScale(scale, scale);
			
			// rotation values are EXIF orientation codes
			switch(imageRotation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				// Rotation is posted after the scale. createBitmap sizes the output to the
				// transformed bounds, so codes 6 and 8 swap width and height: 800x400 becomes
				// 400x800.
				matrix.postRotate(180);
			    break; 
			case ExifInterface.ORIENTATION_ROTATE_90: 
				matrix.postRotate(90);
			      break; 
			case ExifInterface.ORIENTATION_ROTATE_270: 
				matrix.postRotate(270);
			    break; 
			default: 
				break;
			}
			
		    // "RECREATE" THE NEW BITMAP
		    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		    // The input is recycled only on this path, so callers must use the returned bitmap and
		    // not bm.
		    bm.recycle();
		    
		    return resizedBitmap;
		}else {
			// When both sides already fit, the bitmap is returned as is and imageRotation is not
			// applied.
			return bm;
		}
	}
	
	private static Bitmap convertToMutable(Bitmap imgIn) {    
	    try {
			//this is the file going to use temporally to save the bytes.    
			// This file will not be a image, it will store the raw image data.    
			File file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
			
			
			//Open an RandomAccessFile    
			//Make sure you have added uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"    
			//into AndroidManifest.xml file    
			RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			 
			
			// get the width and height of the source bitmap.    
			int width = imgIn.getWidth();    
			int height = imgIn.getHeight();    
			Bitmap.Config type = imgIn.getConfig(); 
	
			//Copy the byte to the file    
			//Assume source bitmap loaded using options.inPreferredConfig = Config.ARGB_8888;   
			FileChannel channel = randomAccessFile.getChannel();    
			// The mapping spans rowBytes × height, so it covers every row including any padding.
			// For example, an ARGB_8888 bitmap 100 px wide has 400 row bytes; at 50 rows that is
			// 20000 bytes.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, imgIn.getRowBytes()*height);    
			imgIn.copyPixelsToBuffer(map);    
			//recycle the source bitmap, this will be no longer used.    
			imgIn.recycle();    
			System.gc();// try to force the bytes from the imgIn to be released    
	
			//Create a new bitmap to load the bitmap again. Probably the memory will be available.    
			imgIn = Bitmap.createBitmap(width, height, type);    
			// copyPixelsToBuffer left the position at the end of the pixel data, so it is rewound
			// here; otherwise copyPixelsFromBuffer would start reading past the data.
			map.position(0);    
			//load it back from temporary    
			imgIn.copyPixelsFromBuffer(map);    
			//close the temporary file and channel , then delete that also    
			channel.close();    
			randomAccessFile.close();    
	
			// delete the temp file    
			file.delete();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	    // Exceptions are only printed, never rethrown, so a bitmap reference is always returned.
	    return imgIn;
	}
	
	private static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
		  int sourceWidth = source.getWidth();
		  int sourceHeight = source.getHeight();
		  
		  Log.d("Sam", "source: " + sourceWidth + " " + sourceHeight);

		  // Compute the scaling factors to fit the new height and width, respectively.
		  // To cover the final image, the final scaling will be the bigger 
		  // of these two.
		  float xScale = (float) newWidth / sourceWidth;
		  float yScale = (float) newHeight / sourceHeight;
		  // The larger factor makes the source cover the whole target, and the canvas clips the
		  // overflow. For example, 400x200 into 100x100 gives xScale 0.25 and yScale 0.5, so scale
		  // is 0.5. The image is drawn at 200x100 with left -50, and the sides are cut.
		  float scale = Math.max(xScale, yScale);
		  Log.d("Sam", "scale: " + scale);

		  // Now get the size of the source bitmap when scaled
		  float scaledWidth = scale * sourceWidth;
		  float scaledHeight = scale * sourceHeight;
		  Log.d("Sam", "scaled: " + scaledWidth + " " + scaledHeight);

		  // Let's find out the upper left coordinates if the scaled bitmap
		  // should be centered in the new size give by the parameters
		  float left = (newWidth - scaledWidth) / 2;
		  float top = (newHeight - scaledHeight) / 2;
		  Log.d("Sam", "left/top: " + left + " " + top);


		  // The target rectangle for the new, scaled version of the source bitmap will now
		  // be
		  RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

		  // Finally, we create a new bitmap of the specified size and draw our new,
		  // scaled bitmap onto it.
		  Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
		  Canvas canvas = new Canvas(dest);
		  canvas.drawBitmap(source, null, targetRect, null);

		  return dest;
	}
	
	/**
	 * The first matching branch wins. "7" and "10" both give 5569. Null, "11" and any other value
	 * give 0.
	 */
	public static int mapPushSectionCode(String sectionCode) {
		int code = 0;
		if (sectionCode != null) {
			if (sectionCode.equals("1")) {
				code = 5550;
			}
			else if (sectionCode.equals("2")) {
				code = 5551;
			}
			else if (sectionCode.equals("3")) {
				code = 5552;
			}
			else if (sectionCode.equals("4")) {
				code = 5567;
			}
			else if (sectionCode.equals("5")) {
				code = 5554;
			}
			else if (sectionCode.equals("6")) {
				code = 5568;
			}
			else if (sectionCode.equals("7")) {
				code = 5569;
			}
			else if (sectionCode.equals("8")) {
				code = 5553;
			}
			else if (sectionCode.equals("9")) {
				code = 5563;
			}
			else if (sectionCode.equals("10")) {
				code = 5569;
			}
			else if (sectionCode.equals("12")) {
				code = 5575;
			}
			else if (sectionCode.equals("13")) {
				code = 5576;
			}
			else if (sectionCode.equals("14")) {
				code = 5574;
			}
			else if (sectionCode.equals("15")) {
				code = 5573;
			}
			else if (sectionCode.equals("16")) {
				code = 5577;
			}
			else if (sectionCode.equals("17")) {
				code = 5578;
			}
		} else {
			code = 0;
		}
		return code;
	}
	
	
	/**
	 * Branches are checked in order, and several page codes share 5581. An unknown or null
	 * pageCode gives 0.
	 */
	public static int mapSectionCode(String pageCode) {
		int code = 0;
		
		if (pageCode != null) {
			if (pageCode.equals("HomePage")) {
				code = 5550;
			}
			else if (pageCode.equals("BeautyBoxHomePage")) {
				code = 5551;
			}
			else if (pageCode.equals("HeroProductHomePage")) {
				code = 5552;
			}
			else if (pageCode.equals("PromotionHomePage")) {
				code = 5553;
			}
			else if (pageCode.equals("ProductHomePage")) {
				code = 5554;
			}
			else if (pageCode.equals("InboxMessageDetailPage")) {
				code = 5563;
			}
			else if (pageCode.equals("HeroProductDetailPage")) {
				code = 5567;
			}
			else if (pageCode.equals("ProductDetailPage")) {
				code = 5568;
			}
			else if (pageCode.equals("BBExcitement")
						|| pageCode.equals("ProductBBExcitement")
						) {
				code = 5569;
			}
			else if (pageCode.equals("BeautyBoxWOM")) {
				code = 5572;
			}
			else if (pageCode.equals("PromotionDetailPage")) {
				code = 5573;
			}
			else if (pageCode.equals("BeautyBoxReferral")) {
				code = 5574;
			}
			else if (pageCode.equals("BeautyBoxHero")) {
				code = 5575;
			}
			else if (pageCode.equals("BeautyBoxTreatment")) {
				code = 5576;
			}
			else if (pageCode.equals("Regimentproduct")) {
				code = 5579;
			}
			else if (pageCode.equals("Regimentproduct")) {
				code = 5579;
			}
			else if (pageCode.equals("SkinCVBooking")) {
				code = 5581;
			}
			else if (pageCode.equals("SkinCVDetail")) {
				code = 5581;
			}
			else if (pageCode.equals("SkinCVBookingPage")) {
				
				code = 5581;
			}
			else if (pageCode.equals("Facebook_SkinCVResult")) {
				code = 5583;
			}
			else if (pageCode.equals("Facebook_SkinCVBookingRecord")) {
				code = 5582;
			}
		}
		
		return code;
	}
	
	
	public static void toExternalWeb(Context mContext, String url) {
		if(url!=null && !url.equals("")) {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
			     url = "http://" + url;

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(i);
		}
	}
	
	
	
	/**
	 * The cached JSON is parsed again on every call, and the static field is overwritten with the
	 * new list.
	 */
	public static ArrayList<ProductObject> getProductPackingList(Context mContext) {
		
		String productPacking = CacheManager.loadProductPacking(mContext);
		productPackingList = (ArrayList<ProductObject>) APIService.JsonToJavaBeanList(productPacking, new ArrayList<ProductObject>(), ProductObject.class);
		
		return productPackingList;
	}
	
	
	public static ProductObject findProduct(Context mContext, String productID) {
		ArrayList<ProductObject> list = getProductPackingList(mContext);
		
		// This is a linear scan where the first product with an equal id wins. It returns null
		// when none matches.
		for(ProductObject tmpProduct: list) {
			if(tmpProduct.product_id.equals(productID)) {
				return tmpProduct;
			}
			
		}
		
		return null;
	}
	
	
	public static PackingObject findPacking(Context mContext, String product_id, String packingID) {
		ArrayList<ProductObject> list = getProductPackingList(mContext);
		
		for(ProductObject tmpProduct: list) {
			if(tmpProduct.product_id.equals(product_id)) {
				for(PackingObject tmpPack: tmpProduct.product_packings) {
					// A packing matches only when both its product id and its packing id are
					// equal.
					if(isSameProductPacking(tmpPack, product_id, packingID)) {
						return tmpPack;
					}
				}
			}
			
		}
		
		return null;
	}
	
	
	public static PackingObject findPackingByCode(Context mContext, String barCode) {
		ArrayList<ProductObject> list = getProductPackingList(mContext);
		
		for(ProductObject tmpProduct: list) {
			for(PackingObject tmpPack: tmpProduct.product_packings) {
				// Packings without a barcode are skipped. The first match across all products is
				// returned.
				if(tmpPack.barcode_upc!=null && tmpPack.barcode_upc.equals(barCode)) {
					return tmpPack;
				}
			}
		}
		
		return null;
	}
	
	
	public static boolean isSameProductPacking(PackingObject object_A, String productID_B, String packingID_B) {
		if(object_A.product_id.equals(productID_B) && object_A.packing_id.equals(packingID_B))
			return true;
		else
			return false;
	}
}
