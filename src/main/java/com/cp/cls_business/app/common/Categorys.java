/*
 * Keeps one shared category tree in memory, together with the user's saved selection and an
 * editing copy of that selection, and stores both as JSON through the key DAO. The constructor's
 * load reads the stored catalog, or the bundled raw resource when none is stored. fromJSON and
 * setList then build the top-level list and a scid map covering every nested node, and sync trims
 * the selection to match. Editing follows a fixed order: initCurrentItems copies selects into
 * currents, select(ids) reshapes currents, and saveEdit copies them back and persists. record is a
 * scratch scid map used while a flat server list is turned into selected trees.
 */
package com.cp.cls_business.app.common;

import android.annotation.SuppressLint;
import android.util.Log;

import com.cp.base.db.Key;
import com.cp.base.utils.StreamUtils;
import com.cp.cls_business.R;
import com.cp.cls_business.app.MyApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Categorys {

	/**
	 * Created on the first getInstance call, and the constructor loads stored data at that moment.
	 */
	private static Categorys sInstance;

	private static String TAG = "Categorys";

	private static String CATEGORYS_KEY = "categorys";
	private static String SELECTS_KEY = "select_categorys";
	/**
	 * Cache lifetime in seconds (600); overtime multiplies it by 1000 to compare with millisecond
	 * timestamps.
	 */
	private static int CACHE_SECONDS = 10 * 60;

	/**
	 * Top-level catalog nodes in JSON order; their children hang off each node's own list.
	 */
	private List<Category> list;
	/**
	 * Persisted selection: each entry is a root with only the chosen children kept.
	 */
	private List<Category> selects;
	public List<Category> listSelects;
	/**
	 * Working copy edited by select(ids); it replaces selects only through saveEdit.
	 */
	private List<Category> currents;
	/**
	 * Index of every catalog node by scid, including nested ones, rebuilt by setList.
	 */
	private Map<Integer, Category> map;
	/**
	 * Millisecond timestamp of the stored catalog record, or 0 when the catalog came from the
	 * bundled resource.
	 */
	private long last;
	public Map<Integer, Category> record;

	public static Categorys getInstance() {
		if (sInstance == null) {
			sInstance = new Categorys();
		}
		return sInstance;
	}

	@SuppressLint("UseSparseArrays")
	private Categorys() {
		list = new ArrayList<Category>();
		selects = new ArrayList<Category>();
		currents = new ArrayList<Category>();
		map = new HashMap<Integer, Category>();
		last = 0;
		load();
	}

	/**
	 * When falling back to the raw resource, last stays 0, so overtime reports the data as expired
	 * at once. The selection is read after the catalog, but fromSelectJSON does not run sync, so
	 * it is not trimmed against the catalog here.
	 */
	private void load() {
		Key key = MyApplication.getKeyDao().load(CATEGORYS_KEY);
		if (key != null) {
			fromJSON(key.getValue());
			last = key.getLast();
		} else {
			fromJSON(StreamUtils.get(MyApplication.getInstance(),
					R.raw.category));
		}
		key = MyApplication.getKeyDao().load(SELECTS_KEY);
		if (key != null) {
			fromSelectJSON(key.getValue());
		}
	}

	public Category get(int id) {
		return map.get(id);
	}

	public List<Category> getList() {
		return list;
	}

	/**
	 * Joins the leaf scids of every selected tree with commas and skips empty parts. Example:
	 * selected A with leaf children 5 and 7, plus a selected leaf 9, gives "5,7,9"; an empty
	 * selection gives "".
	 */
	public String getScids() {
		String scids = "";
		for (Category item : selects) {
			String iscids = item.getScids();
			if (!iscids.isEmpty()) {
				if (!scids.isEmpty()) {
					scids += ",";
				}
				scids += iscids;
			}
		}
		return scids;
	}

	/**
	 * getIds, getTexts and the two select-flag methods all walk list in the same order, so index i
	 * of each array describes the same top-level category.
	 */
	public int[] getIds() {
		int i = 0;
		int[] ids = new int[list.size()];
		for (Category item : list) {
			ids[i++] = item.getScid();
		}
		return ids;
	}

	public String[] getTexts() {
		int i = 0;
		String[] texts = new String[list.size()];
		for (Category item : list) {
			texts[i++] = item.getName();
		}
		return texts;
	}

	/**
	 * Marks top-level positions whose scid appears in the editing copy currents; getAllSelects
	 * does the same against the saved selection.
	 */
	public boolean[] getSelects() {
		int i = 0;
		boolean[] selects = new boolean[list.size()];
		for (Category item : list) {
			selects[i++] = getItem(currents, item.getScid()) != null;
		}
		return selects;
	}

	public boolean[] getAllSelects() {
		int i = 0;
		boolean[] select = new boolean[list.size()];
		for (Category item : list) {
			select[i++] = getItem(selects, item.getScid()) != null;
		}
		return select;
	}

	/**
	 * Clears both list and map before refilling them, so map never keeps nodes from an older
	 * catalog. Each item registers its descendants through Category.put. With duplicate scids, the
	 * node visited last wins in map.
	 */
	public void setList(List<Category> list) {
		this.list.clear();
		map.clear();
		for (Category item : list) {
			this.list.add(item);
			map.put(item.getScid(), item);
			item.put(map);
		}
	}

	public List<Category> getSelectedItems() {
		return selects;
	}

	/**
	 * Refills the existing list object instead of replacing it, so references handed out by
	 * getSelectedItems see the new contents.
	 */
	public void setSelectedItems(List<Category> list) {
		selects.clear();
		for (Category item : list) {
			selects.add(item);
		}
	}

	public List<Category> getCurrentItems() {
		return currents;
	}

	public void setCurrentItems(List<Category> list) {
		currents.clear();
		for (Category item : list) {
			currents.add(item);
		}
	}

	/**
	 * Deep copies, so edits to currents leave selects untouched until saveEdit.
	 */
	public List<Category> initCurrentItems() {
		currents.clear();
		for (Category item : selects) {
			currents.add(new Category(item, true));
		}
		return currents;
	}

	/**
	 * Persists right away, writing the catalog and an empty selection.
	 */
	public void clear() {
		selects.clear();
		save();
	}

	/**
	 * Expects an object with a "data" array. On a JSONException the previous list and map stay in
	 * place, and sync still runs at the end.
	 */
	public void fromJSON(String json) {
		List<Category> listadd = new ArrayList<Category>();
		JSONTokener jsonParser = new JSONTokener(json);
		try {
			JSONObject rootResponse = (JSONObject) jsonParser.nextValue();
			JSONArray jsonArray = rootResponse.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); ++i) {
				listadd.add(new Category(jsonArray.getJSONObject(i)));
			}
			setList(listadd);
			sync();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sync();
	}

	/**
	 * Reads the "selects" array written by toSelectedString and replaces the selection wholesale.
	 */
	public void fromSelectJSON(String json) {
		List<Category> listadd = new ArrayList<Category>();
		JSONTokener jsonParser = new JSONTokener(json);
		try {
			JSONObject rootResponse = (JSONObject) jsonParser.nextValue();
			JSONArray jsonArray = rootResponse.getJSONArray("selects");
			for (int i = 0; i < jsonArray.length(); ++i) {
				listadd.add(new Category(jsonArray.getJSONObject(i)));
			}
			setSelectedItems(listadd);
			if (MyApplication.isDeBug) {
				Log.d(TAG, "load selects size: " + jsonArray.length());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Category getItem(int scid) {
		return getItem(list, scid);
	}

	public Category getSelectedItem(int scid) {
		return getItem(selects, scid);
	}

	/**
	 * Linear search that returns the first node with a matching scid, or null.
	 */
	public Category getItem(List<Category> list, int scid) {
		for (Category item : list) {
			if (scid == item.getScid()) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Looks each selected root up among top-level catalog nodes only (getItem searches list, not
	 * map). Roots that are missing are dropped, and the ones found copy fresh fields and
	 * recursively drop children that the catalog no longer has.
	 */
	public void sync() {
		List<Category> listadd = new ArrayList<Category>();
		for (Category item : selects) {
			Category other = getItem(item.getScid());
			if (other != null) {
				item.sync(other);
				listadd.add(item);
			}
		}
		setSelectedItems(listadd);
	}

	/**
	 * Rebuilds currents in the order of ids. An id already in currents keeps its object, and with
	 * it the chosen children. A catalog-only id gets a childless copy, and an unknown id is
	 * skipped. Example: currents [3 with children], ids {3, 8} gives [3 with children, empty copy
	 * of 8].
	 */
	public void select(int[] ids) {
		List<Category> listadd = new ArrayList<Category>();
		for (int id : ids) {
			Category item = getItem(currents, id);
			if (item != null) {
				listadd.add(item);
			} else {
				item = getItem(list, id);
				if (item != null) {
					listadd.add(new Category(item, false));
				}
			}
		}
		setCurrentItems(listadd);
	}

	/**
	 * A last in the future, for example after the clock moved back, is clamped to now. Expired
	 * means more than 600000 ms have passed: last = now - 700000 returns true.
	 */
	public boolean overtime() {
		long now = System.currentTimeMillis();
		if (last > now) {
			last = now;
		}
		if (last + CACHE_SECONDS * 1000 < now) {
			return true;
		}
		return false;
	}

	public String toSelectedString() {
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (Category item : selects) {
			jsonArray.put(item.toJSONObject());
		}
		try {
			json.put("selects", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Unlike the no-argument form, this serializes the given list and also stores it under the
	 * selection key as a side effect.
	 */
	public String toSelectedString(List<Category> selects) {
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (Category item : selects) {
			jsonArray.put(item.toJSONObject());
		}
		try {
			json.put("selects", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveSelects(json.toString());
		return json.toString();
	}

	/**
	 * Produces the "data" layout that fromJSON parses, and save stores it as the catalog.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		for (Category item : list) {
			jsonArray.put(item.toJSONObject());
		}
		try {
			json.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * save runs even when parsing fails, so the current catalog is rewritten with a fresh
	 * timestamp.
	 */
	public void saveJson(String json) {
		fromJSON(json);
		save();
	}

	public void saveSelects(String json) {
		Key key = new Key(SELECTS_KEY, json, System.currentTimeMillis());
		MyApplication.getKeyDao().insertOrReplace(key);
	}

	/**
	 * Stamps both records with the current time. The in-memory last is not updated here; it only
	 * picks up the new time on the next load.
	 */
	public void save() {
		Key key = new Key(CATEGORYS_KEY, toString(), System.currentTimeMillis());
		MyApplication.getKeyDao().insertOrReplace(key);
		key = new Key(SELECTS_KEY, toSelectedString(), System.currentTimeMillis());
		MyApplication.getKeyDao().insertOrReplace(key);
	}

	/**
	 * Commits the edit by deep-copying currents into selects, then persists.
	 */
	public void saveEdit() {
		selects.clear();
		for (Category item : currents) {
			selects.add(new Category(item, true));
		}
		save();
	}

	@SuppressLint("UseSparseArrays")
	public void getSelectFromServerJson(List<Category> list) {
		record = new HashMap<Integer, Category>();
		for (Category c : list) {
			record.put(c.getScid(), c);
		}
		for (Category c : list) {
			Set<Map.Entry<Integer, Category>> set = record.entrySet();
			for (Map.Entry<Integer, Category> i : set) {
				if (i.getValue().getPid() == c.getScid()) {
					c.getList().add(record.get(i.getValue().getScid()));
				}
			}
		}

		List<Category> listselects = new ArrayList<Categorys.Category>();
		Collection<Category> listac = record.values();
		for (Category cate : listac) {
			int pid = cate.getPid();
			if (pid == 0) {
				listselects.add(cate);
			}
		}
		Categorys.getInstance().fromSelectJSON(
				Categorys.getInstance().toSelectedString(listselects));
		record = null;
		listSelects = null;
	}

	// 获取某个商品的所有父节点
	public String getPids(Category temp) {
		String pids = "";
		if (temp == null) {
			pids = "0";
		} else {
			int pid = temp.getPid();
			pids += temp.getScid() + ",";
			while (pid > 0) {
				pids += pid + ",";
				pid = Categorys.getInstance().get(pid).getPid();
			}
			pids += "0";
		}
		return pids;
	}

	// 用record判断有无相同root节点，有则不创建
	public Category getCategory(Category category, String strids) {
		String[] ids = strids.split(",");
		Category current = category;
		Category temp;
		for (int i = 1, length = ids.length - 1; i < length; i++) {
			if ((temp = record.get(current.getPid())) != null) {
				List<Category> list = temp.getList();
				boolean hasExist=false;
				for (Category cate : list) {
					if (cate.getScid() == current.getScid()) {
						hasExist = true;
						break;
					}
				}
				if(!hasExist){
				list.add(current);
				
				}
			} else {
				temp = copyCategory(Integer.parseInt(ids[i]));
				List<Category> list = temp.getList();
				list.add(current);
				record.put(current.getPid(), temp);
			}
			current = temp;
		}
		return current;
	}

	public Category getSelectFromTree(Category temp) {
		return null;
	}

	/**
	 * Copies scalar fields only, with an empty child list; initial is copied too. Returns null
	 * when id is not in map.
	 */
	public Category copyCategory(int id) {
		Category category;
		Category old = get(id);
		if (old != null) {
			category = new Category();
			category.setEngname(old.getEngname());
			category.setName(old.getName());
			category.setLevel(old.getLevel());
			category.setPid(old.getPid());
			category.setScid(old.getScid());
			category.setFileUrl(old.getFileUrl());
			category.setInitial(old.getInitial());
		} else {
			category = old;
		}
		return category;
	}

	/**
	 * Returns the topmost ancestor's scid, or 0 when the category itself has pid 0. Example: 12
	 * with parent 5 and 5 with pid 0 gives 5.
	 */
	public int getCategoryRootId(Category category) {
		int tempId = 0;
		int pid = category.getPid();
		while (pid > 0) {
			tempId = pid;
			pid = Categorys.getInstance().get(pid).getPid();
		}
		return tempId;
	}

	/**
	 * Reads the scratch record map, so it needs record to be filled first; getSelectFromServerJson
	 * sets it back to null when it finishes.
	 */
	public Category getCategoryById(int id) {
		return record.get(id);
		
	}

	/**
	 * Builds the names from root to node, each followed by a space, so the result ends with a
	 * space. Unknown ids get the fixed unknown label.
	 */
	public String getCategoryName(int id) {
		Category category = get(id);
		if (category == null) {
			return "未知";
		}
		List<Category> list = new ArrayList<Category>();
		list.add(category);
		int pid = category.getPid();
		while (pid > 0) {
			category = Categorys.getInstance().get(pid);
			pid = category.getPid();
			list.add(category);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = list.size() - 1; i >= 0; i--) {
			sb.append(list.get(i).getName() + " ");
		}
		return sb.toString();
	}

	/**
	 * Gives just one level of context: the direct parent's name and the node's name, or the node's
	 * name alone for a root.
	 */
	public String getCategoryAndParentName(int id) {
		Category category = get(id);
		if (category == null) {
			return "未知";
		}
		int pid = category.getPid();
		String names = "";
		if (pid == 0) {
			names = category.getName();
		} else {
			names = Categorys.getInstance().get(pid).getName() + " "
					+ category.getName();
		}
		return names;
	}

	// 获取用户设置的所有分类
	public List<Category> getAllSelectCategory() {
		List<Category> list = new ArrayList<Category>();
		for (Category category : selects) {
			List<Category> temps = getChildCategory(category);
			list.addAll(temps);
		}
		return list;
	}

	/**
	 * Searches only the selected roots, not their children.
	 */
	public Category getRootCategory(int id) {
		for (Category category : selects) {
			if (category.getScid() == id) {
				return category;
			}
		}
		return null;
	}

	/**
	 * Pre-order walk of a node and all its descendants; a null node yields null rather than an
	 * empty list.
	 */
	public List<Category> getChildCategory(Category category) {
		List<Category> list = new ArrayList<Categorys.Category>();
		if (category == null) {
			return null;
		}
		list.add(category);
		List<Category> tems = category.getList();
		for (Category temp : tems) {
			List<Category> cs = getChildCategory(temp);
			list.addAll(cs);
		}
		return list;
	}

	// 获取某个分类树中的全部Scids
	public String getAllScids(Category category) {
		String scids = "";
		if (category.getList().size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(category.getScid()).append(",");

			for (Category temp : category.getList()) {
				sb.append(temp.getScid()).append(",");
				sb.append(getAllScids(temp));
			}
			scids = sb.toString();
		} else {
			scids = category.getScid() + ",";
		}
		return scids;
	}

	/**
	 * Removes the duplicates from getAllScids and sorts ascending through a TreeSet: "1,2,2,"
	 * splits to 1, 2, 2 (split drops the trailing empty piece) and becomes "1,2,".
	 */
	public String getSelectAllScids(Category category) {
		String scids = getAllScids(category);
		TreeSet<Integer> set = new TreeSet<Integer>();
		StringBuilder sb = new StringBuilder();

		String[] ss = scids.split(",");
		for (String string : ss) {
			set.add(Integer.parseInt(string));
		}
		Iterator<Integer> iterator = set.iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next()).append(",");
		}
		return sb.toString();
	}

	/**
	 * 通过分类ID 获取从根到该分类的名称，跳过“品牌”和“价格”
	 */
	public String getProductName(int id) {
		Category category = get(id);
		if (category == null) {
			return "未知";
		}
		List<Category> list = new ArrayList<Category>();
		list.add(category);
		int pid = category.getPid();
		// Same upward walk as getCategoryName; names are then joined root first, with the two
		// excluded labels left out.
		while (pid > 0) {
			category = Categorys.getInstance().get(pid);
			pid = category.getPid();
			list.add(category);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getName().equals("品牌")
					|| list.get(i).getName().equals("价格")) {
				continue;
			}
			sb.append(list.get(i).getName());
			if (i > 0) {
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * 找到选中分类树中，这个分类的从根到这个分类的父节点的树
	 */
	public Category getChildSelect(int id) {
		// ids runs from the node up to the trailing 0, so starting at length-2 begins at the root
		// and walks down, descending into the matching child at each level. Walking 12 to 5 to 2
		// under root 2 ends on node 12 when it is present. If only the direct parent is found, a
		// childless copy of the node is appended to that parent's children in memory (not saved)
		// and returned. Otherwise the deepest matching ancestor is returned. For a root node,
		// rootId is 0.
		Category temp = get(id);
		if (temp==null) {
			return null;
		}
		String[] ids = getPids(temp).split(",");
		int rootId = getCategoryRootId(temp);
		Category select = getInstance().getSelectedItem(rootId);
		if (select == null) {
			return null;
		}
		for (int i = ids.length - 2; i >= 0; i--) {
			List<Category> list = select.getList();
			for (Category category : list) {
				if (category.getScid() == Integer.parseInt(ids[i])) {
					select = category;
					break;
				}
			}
		}

		if (Categorys.getInstance().get(id).getPid() == select.getScid()) {
			temp = Categorys.getInstance().copyCategory(id);
			List<Category> list = select.getList();
			list.add(temp);
			select = temp;
		}
		return select;
	}

	/**
	 * 分类节点 主要参数有：分类名、分类id、父分类id、子分类
	 * 
	 */
	public class Category implements Comparable<Category> {

		private String name;
		private String engname;
		private int level;
		private int pid;
		private int scid;
		private String fileUrl;
		private String initial;
		/**
		 * Child nodes; empty for leaves, and replaced as a whole by setList, select and sync.
		 */
		private List<Category> list;

		public Category() {
			name = "";
			engname = "";
			level = 0;
			pid = 0;
			scid = 0;
			fileUrl = "";
			initial = "";
			list = new ArrayList<>();
		}

		/**
		 * The one-argument form always copies deeply.
		 */
		public Category(Category other) {
			this(other, true);
		}

		/**
		 * A shallow copy starts with its own empty child list and never shares the source's list.
		 */
		public Category(Category other, boolean deep) {
			name = other.name;
			engname = other.engname;
			level = other.level;
			pid = other.pid;
			scid = other.scid;
			fileUrl = other.fileUrl;
			initial = other.initial;
			list = new ArrayList<>();
			if (deep) {
				for (Category child : other.list) {
					list.add(new Category(child, true));
				}
			}
		}

		/**
		 * Fields start at their defaults, then fromJSON overwrites them.
		 */
		public Category(JSONObject json) throws JSONException {
			this();
			fromJSON(json);
		}

		/**
		 * Registers every descendant, but not this node itself; the outer setList adds the
		 * top-level node.
		 */
		public void put(Map<Integer, Category> map) {
			for (Category item : list) {
				map.put(item.getScid(), item);
				item.put(map);
			}
		}

		/**
		 * A leaf returns its own scid. An inner node returns only its descendants' leaf scids, not
		 * its own. Example: 1 with leaf 2 and child 3 holding leaf 4 gives "2,4".
		 */
		public String getScids() {
			String scids = "";
			if (list.size() > 0) {
				scids = "";
				for (Category item : list) {
					String iscids = item.getScids();
					if (!iscids.isEmpty()) {
						if (!scids.isEmpty()) {
							scids += ",";
						}
						scids += iscids;
					}
				}
			} else {
				scids = scids + getScid();
			}
			return scids;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getEngname() {
			return engname;
		}

		public void setEngname(String engname) {
			this.engname = engname;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int getPid() {
			return pid;
		}

		public void setPid(int pid) {
			this.pid = pid;
		}

		public int getScid() {
			return scid;
		}

		public void setScid(int scid) {
			this.scid = scid;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public void setFileUrl(String fileUrl) {
			this.fileUrl = fileUrl;
		}

		/**
		 * 获取首字母
		 */
		public String getInitial() {
			return initial;
		}

		public void setInitial(String initial) {
			this.initial = initial;
		}

		public List<Category> getList() {
			return list;
		}

		/**
		 * 移除某个分类
		 */
		public boolean remove(int id) {
			// The loop does not stop at the first hit, so with duplicate scids the last match is
			// the one removed.
			int index = -1;
			for (int i = 0, len = getList().size(); i < len; i++) {
				if (id == getList().get(i).getScid()) {
					index = i;
				}
			}
			if (index != -1) {
				return getList().remove(index) != null;
			}
			return false;
		}

		public void setList(List<Category> list) {
			this.list = list;
		}

		public int[] getIds() {
			int i = 0;
			int[] ids = new int[list.size()];
			for (Category item : list) {
				ids[i++] = item.getScid();
			}
			return ids;
		}

		public String[] getTexts() {
			int i = 0;
			String[] texts = new String[list.size()];
			for (Category item : list) {
				texts[i++] = item.getName();
			}
			return texts;
		}

		/**
		 * Flags each child of this node that also appears among other's children, by scid.
		 */
		public boolean[] getSelects(Category other) {
			int i = 0;
			boolean[] selects = new boolean[list.size()];
			for (Category item : list) {
				selects[i++] = getItem(other.list, item.getScid()) != null;
			}
			return selects;
		}

		/**
		 * Children not already chosen are taken as childless copies from the catalog node with the
		 * same scid. Ids found in neither place are dropped, and the result follows the order of
		 * ids.
		 */
		public void select(int[] ids) {
			Category other = Categorys.getInstance().get(getScid());
			List<Category> listadd = new ArrayList<Categorys.Category>();
			for (int id : ids) {
				Category item = getItem(list, id);
				if (item != null) {
					listadd.add(item);
				} else {
					item = getItem(other.list, id);
					if (item != null) {
						listadd.add(new Category(item, false));
					}
				}
			}
			setList(listadd);
		}

		public Category getItem(List<Category> list, int scid) {
			for (Category item : list) {
				if (scid == item.getScid()) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Refreshes fields from the catalog node, except initial, and keeps only children that
		 * still exist under other, syncing each one recursively.
		 */
		public void sync(Category other) {
			setName(other.getName());
			setEngname(other.getEngname());
			setLevel(other.getLevel());
			setPid(other.getPid());
			setScid(other.getScid());
			setFileUrl(other.getFileUrl());
			List<Category> listadd = new ArrayList<Categorys.Category>();
			for (Category item : list) {
				Category otheritem = getItem(other.list, item.getScid());
				if (otheritem != null) {
					item.sync(otheritem);
					listadd.add(item);
				}
			}
			setList(listadd);
		}

		/**
		 * cnname, level, pid and scid are required, and getString or getInt throws when one is
		 * missing. engname, fileUrl and initial default to empty. Children are parsed first, so a
		 * failure further on leaves list partly filled.
		 */
		public void fromJSON(JSONObject json) throws JSONException {
			list.clear();
			if (json.has("clist")) {
				JSONArray jsonArray = json.getJSONArray("clist");
				for (int i = 0; i < jsonArray.length(); ++i) {
					list.add(new Category(jsonArray.getJSONObject(i)));
				}
			}
			setName(json.getString("cnname"));
			if (json.has("engname")) {
				setEngname(json.getString("engname"));
			} else {
				setEngname("");
			}
			setLevel(json.getInt("level"));
			setPid(json.getInt("pid"));
			setScid(json.getInt("scid"));
			if (json.has("fileUrl")) {
				setFileUrl(json.getString("fileUrl"));
			} else {
				setFileUrl("");
			}
			if (json.has("initial")) {
				setInitial(json.getString("initial"));
			} else {
				setInitial("");
			}
		}

		/**
		 * Writes the same keys that fromJSON reads, always including clist, so a node survives a
		 * round trip.
		 */
		public JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for (Category item : list) {
				jsonArray.put(item.toJSONObject());
			}
			try {
				json.put("cnname", this.name);
				json.put("engname", this.engname);
				json.put("level", this.level);
				json.put("pid", this.pid);
				json.put("scid", this.scid);
				json.put("fileUrl", this.fileUrl);
				json.put("initial", this.initial);
				json.put("clist", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		public void clear() {
			if (list != null) {
				list.clear();
			}
		}

		@Override
		public String toString() {
			return "Category [name=" + name + ", engname=" + engname
					+ ", level=" + level + ", pid=" + pid + ", scid=" + scid
					+ ", list=" + list + "]";
		}

		@Override
		public int compareTo(Category another) {
			return level > another.level ? 1 : (level == another.level ? (scid > another.scid ? 1
					: -1)
					: -1);
		}
	}



}
