/*
 * Keeps the app's request-type tabs in one lazily created instance. list holds every tab from the
 * get_main_tab response, and selects holds the tabs that match the user's selected categories.
 * Both are restored from the key store when the instance is created and saved back as JSON under
 * TABS_KEY and SELECTS_TAB_KEY. syncSelectTabs refreshes list from the server and then rebuilds
 * selects by scid, while getTypeName and getTypeId map between a tab's type and its name.
 */
package com.cp.cls_business.app.home;

import com.cp.base.db.Key;
import com.cp.base.http.HttpUtils;
import com.cp.cls_business.app.Common;
import com.cp.cls_business.app.MyApplication;
import com.cp.cls_business.app.common.Categorys;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tabs {
    private static String TAG = "Tabs";
    public static String TABS_KEY = "tabs";
    private static String SELECTS_TAB_KEY = "select_tabs";
    private static Tabs mInstance;
    private List<TabItem> list;
    private List<TabItem> selects;
    /**
     * The first call creates the instance, which also loads both lists from storage.
     */
    public static Tabs getInstance(){
        if(mInstance == null)
            mInstance = new Tabs();
        return mInstance;
    }

    private Tabs(){
        list = new ArrayList<>();
        selects = new ArrayList<>();
        load();
    }

    /**
     * A missing key leaves that list as it was, which is empty right after construction.
     */
    public void load(){
        Key key = MyApplication.getKeyDao().load(TABS_KEY);
        if(key!=null) {
            list = fromJSON(key.getValue());
        }
        Key selectsKey = MyApplication.getKeyDao().load(SELECTS_TAB_KEY);
        if(selectsKey != null)
            selects = fromSelectJSON(selectsKey.getValue());
    }

    /**
     * Expects an object holding a data array. On a JSON error it returns the tabs parsed before
     * the failure.
     */
    public List<TabItem> fromJSON(String text){
        JSONTokener tokener = new JSONTokener(text);
        List<TabItem> tmp = new ArrayList<>();
        try {
            JSONArray data = ((JSONObject)tokener.nextValue()).getJSONArray("data");
            for(int i = 0;i<data.length();i++){
                tmp.add(new TabItem(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Reads the {"selects": [...]} form that toJSONString writes.
     */
    public List<TabItem> fromSelectJSON(String text){
        JSONTokener tokener = new JSONTokener(text);
        List<TabItem> tmp = new ArrayList<>();
        try {
            JSONArray data = ((JSONObject)tokener.nextValue()).getJSONArray("selects");
            for(int i = 0;i<data.length();i++){
                tmp.add(new TabItem(data.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Fetches the tab list (get_main_tab: the first-level categories with their request types) and
     * keeps it with saveJson, then rebuilds selects from it.
     */
    public void syncSelectTabs(){
        HttpUtils.get(Common.getURL("get_main_tab"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // syncSelects runs even when the code is not 200, using whatever list is already
                // held.
                if (response.optInt("code") == 200)
                    saveJson(response.toString());
                syncSelects();
            }
        });
    }

    /**
     * Clears selects first. If no categories are selected, it returns with selects empty and the
     * stored copy unchanged. Otherwise, for each tab in list order, the first category with the
     * same scid copies its scids onto that TabItem, which is also the object held in list, and the
     * tab is added to selects, which is then saved.
     */
    private void syncSelects(){
        selects.clear();
        List<TabItem> tmp = new ArrayList<>();
        List<Categorys.Category> allSelects = Categorys.getInstance().getAllSelectCategory();
        if(allSelects==null || allSelects.size()==0)return;
        for(TabItem tabItem : list){
            for (Categorys.Category category : allSelects) {
                if (tabItem.getScid() == category.getScid()) {
                    tabItem.setScids(category.getScids());
                    tmp.add(tabItem);
                    break;
                }
            }
        }
        selects.addAll(tmp);
        saveSelect();
    }


    /**
     * Replaces the tabs in memory and stores the raw response text, which load later parses again
     * with fromJSON.
     */
    public void saveJson(String text){
        list.clear();
        list.addAll(fromJSON(text));
        save(text);
    }

    public void save(String text){
        Key key = new Key(TABS_KEY, text, System.currentTimeMillis());
        MyApplication.getKeyDao().insertOrReplace(key);
    }

    public void saveSelect(){
        Key key = new Key(SELECTS_TAB_KEY, toJSONString(), System.currentTimeMillis());
        MyApplication.getKeyDao().insertOrReplace(key);
    }

    /**
     * Wraps each selected tab's fields in an array under "selects", the form fromSelectJSON reads
     * back.
     */
    public String toJSONString(){
        JSONArray array = new JSONArray();
        JSONObject json = new JSONObject();
        for(TabItem item : selects){
            array.put(toJSONObject(item));
        }
        try {
            json.put("selects",array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public JSONObject toJSONObject(TabItem item){
        JSONObject obj = new JSONObject();
        try {
            obj.put("cnname",item.getName());
            obj.put("pid",item.getPid());
            obj.put("type",item.getType());
            obj.put("scid",item.getScid());
            obj.put("level",item.getLevel());
            obj.put("scids",item.getScids());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public List<TabItem> getSelects() {
        return selects;
    }

    public List<TabItem> getTypes() {
        return list;
    }

    /**
     * Returns the name of the first tab with this type, or the fallback text when none matches.
     */
    public String getTypeName(int type){
        for(TabItem item : list){
            if(item.getType() == type)
                return item.getName();
        }
        return "未知";
    }

    /**
     * Exact, case-sensitive name match; returns 0 when no tab has this name.
     */
    public int getTypeId(String name){
        for(TabItem item : list){
            if(item.getName().equals(name))
                return item.getType();
        }
        return 0;
    }
}
