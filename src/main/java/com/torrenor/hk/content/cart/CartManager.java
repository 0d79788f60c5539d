/*
 * Keeps the shopping cart as a JSON array string in CacheManager. Each editing method loads the
 * whole list, changes it, then writes the whole list back through cartToJson. Entries are matched
 * on both the product id and the packing id.
 */
package com.torrenor.hk.content.cart;

import android.content.Context;
import android.util.Log;

import com.torrenor.hk.CacheManager;
import com.torrenor.hk.helper.http.APIService;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CartManager {
	
	
	/**
	 * An empty cached string means there is no cart yet and yields a new empty list; any other
	 * string is parsed into CartObject beans.
	 */
	public static ArrayList<CartObject> loadCart(Context c){
		String cartcacheJsonString = CacheManager.loadCart(c);
		ArrayList<CartObject> cartList;
		if (cartcacheJsonString.equals("")){
			cartList = new ArrayList<CartObject>();
		}else{
			Log.d("CartManager", "loadCart: "+cartcacheJsonString);
			cartList = (ArrayList<CartObject>) APIService.JsonToJavaBeanList(cartcacheJsonString, new ArrayList<CartObject>(), CartObject.class);
		}
			
		return cartList;
	}
	
	/**
	 * Sets the quantity on every entry matching both ids; with no match, the list is saved back
	 * unchanged.
	 */
	public static void changeQuantity(Context c , String product_id , String packing_id , int newQuantity){
		ArrayList<CartObject> list = loadCart(c);
		for (CartObject cartObj :list){
			if(cartObj.ProductId.equals(product_id)&&cartObj.PackingId.equals(packing_id)){
				cartObj.qty = newQuantity;
			}
		}
		CacheManager.saveCart(c, cartToJson(list));
	}
	
	/**
	 * Increments each entry that matches; when none matches, it appends a new entry with quantity
	 * 1.
	 */
	public static void addProductToCart(Context c , String product_id , String packing_id){
		ArrayList<CartObject> list = loadCart(c);
		boolean isAdded = false;
		for (CartObject cartObj :list){
			if(cartObj.ProductId.equals(product_id)&&cartObj.PackingId.equals(packing_id)){
				cartObj.qty ++ ;
				isAdded = true;
			}
		}
		if (!isAdded){
			CartObject cartObj = new CartObject();
			cartObj.ProductId = product_id;
			cartObj.PackingId = packing_id;
			cartObj.qty = 1;
			list.add(cartObj);
		}
		CacheManager.saveCart(c, cartToJson(list));
	}
	
	public static void clearCart(Context c){
		CacheManager.saveCart(c, cartToJson(new ArrayList<CartObject>()));
	}
	
	/**
	 * Copies every entry except the matching ones, so all duplicates of the pair are removed.
	 */
	public static void deleteProductFromCart(Context c, String product_id , String packing_id){
		ArrayList<CartObject> list = loadCart(c);
		ArrayList<CartObject> newList = new ArrayList<CartObject>();
		for (CartObject cartObj : list){
			if(!(cartObj.ProductId.equals(product_id)&&cartObj.PackingId.equals(packing_id))){
				newList.add(cartObj);
			}
		}
		
		CacheManager.saveCart(c, cartToJson(newList));
		
		
	}

	@SuppressWarnings("unchecked")
	private static String cartToJson(List<CartObject> list){
		JSONArray jsonArray = new JSONArray();
		for (CartObject obj : list){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ProductId", obj.ProductId);
			jsonObject.put("PackingId", obj.PackingId);
			jsonObject.put("qty", obj.qty);
			jsonArray.add(jsonObject);
		}
		
		return jsonArray.toString();
	}
	
	
	
}
