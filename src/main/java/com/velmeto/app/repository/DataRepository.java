/*
 * Keeps app-wide data in one eagerly created instance. The category, audio category and test lists
 * plus the current test live in memory. Per-test read state, saved result index and a subscription
 * flag live in SharedPreferences. The lists stay null until callers set them, so getCategoryById
 * and getTestsByCategoryId need them set first.
 */
package com.velmeto.app.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmeto.app.AppWisdom;
import com.velmeto.app.audio.entity.AudioCategory;
import com.velmeto.app.models.Category;
import com.velmeto.app.models.Test;

import java.util.ArrayList;
import java.util.List;

public class DataRepository {
	
	private static DataRepository instance = new DataRepository();
	
	private List<Category> categories;
	
	private List<AudioCategory> categoriesAudio;
	
	private List<Test> tests;

	private Test currentTest;
	
	/**
	 * Starts false and changes only through setLoaded.
	 */
	private boolean isLoaded;
	
	private DataRepository() {
		isLoaded = false;
	}
	
	public static DataRepository getInstance() {
		return instance;
	}
	
	public List<Category> getCategories() {
		return categories;
	}

	public List<AudioCategory> getCategoriesAudio() {
		return categoriesAudio;
	}
	
	/**
	 * Linear search; an unknown id yields a fresh default Category rather than null.
	 */
	public Category getCategoryById(int id) {
		for (Category category:categories) {
			if(category.getId() == id) {
				return category;
			}
		}
		
		return new Category();
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void setCategoriesAudio(List<AudioCategory> categoriesA) {
		this.categoriesAudio = categoriesA;
	}

	public List<Test> getTests() {
		return tests;
	}

	public void setTests(List<Test> tests) {
		this.tests = tests;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public Test getCurrentTest() {
		return currentTest;
	}

	public void setCurrentTest(Test currentTest) {
		this.currentTest = currentTest;
	}

	/**
	 * Returns a new list, so callers may change it without touching tests, though the Test objects
	 * themselves are shared.
	 */
	public List<Test> getTestsByCategoryId(int idCategory) {
		List<Test> res = new ArrayList<>();

		for (Test test:tests) {
			if(test.getCategory().getId() == idCategory) {
				res.add(test);
			}
		}
		return res;
	}

	/**
	 * Both keys go into one apply, which writes to disk in the background; test 7 with result 2
	 * stores test7=true and test_result7=2.
	 */
	public void addReadTest(Context context, int idReadTest, int resultIndex) {
		final String NAME = "readingtest";
		SharedPreferences sPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("test" + idReadTest, true);
		ed.putInt("test_result" + idReadTest, resultIndex);
		ed.apply();
	}

	public boolean isReadTest(Context context, int id){
		final String NAME = "readingtest";
		SharedPreferences sPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sPref.getBoolean("test"+id,false);
	}

	/**
	 * -1 means no result was saved for this id.
	 */
	public int getSavedResultTest(Context context, int idTest){
		final String NAME = "readingtest";
		SharedPreferences sPref = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sPref.getInt("test_result"+idTest,-1);
	}

	/**
	 * Reads through the application instance rather than a passed Context; the flag lives under
	 * key test in the answerstest file.
	 */
	public boolean isSubscribeGoldStatus(){
		final String NAME = "answerstest";
		SharedPreferences sPref = AppWisdom.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sPref.getBoolean("test",false);
	}

	public void setSubscribeGoldStatus(boolean isSubscribeGoldStatus){
		final String NAME = "answerstest";
		SharedPreferences sPref = AppWisdom.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("test", isSubscribeGoldStatus);
		ed.apply();
	}
}
