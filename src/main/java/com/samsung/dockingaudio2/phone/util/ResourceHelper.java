package com.samsung.dockingaudio2.phone.util;

import android.content.Context;

import com.samsung.dockingaudio2.phone.R;

/**
 * Resolves drawable resource ids by name, so styled variants can be
 * picked at runtime.
 */
public class ResourceHelper {

	public static int getDrawableIdByName(String fileName, Context context){
		  int id ;  
		  String idName = null ;  
		  Package pa = R.class.getPackage() ;  
		  String packName = pa.getName() ;  
		   idName = packName + ":"+ "drawable" + "/"+ fileName;  
		   // Returns 0 when the package of R has no drawable by that name, e.g. an unknown style
		   // suffix.
		   id = context.getResources().getIdentifier(idName, null, null) ; 
		   return id;
	}
	
}
