/*
 * Shows the clock skins the user can pick in a swipeable gallery and returns the chosen one to the
 * caller. loadSkins builds the skin list: a built-in skin comes first unless default.watch exists
 * on external storage, followed by entries in the external ClockSkin folder when storage
 * permission is granted. It also splits the list into thumbnail resource ids and file paths.
 * setupGallery must run after it, because it hands those lists to the adapter and opens at the
 * skin named in the watch_path setting. A tap stores the choice in shared preferences, returns it
 * as extras with RESULT_OK and finishes, and the activity also finishes when the screen turns off.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import com.renrenex.ClockSkinCoco.ClickableViewPager;
import com.renrenex.ClockSkinCoco.R;
import com.renrenex.ClockSkinCoco.WatchApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ClockSelectActivity extends Activity {
    /**
     * Drawable ids of built-in skins, in gallery order, for the adapter.
     */
    private List<Integer> thumbnailIds;
    /**
     * Paths of file-based skins, in gallery order.
     */
    private List<String> paths;
    /**
     * All skins; a gallery position indexes this list directly.
     */
    private List<ClockSkin> skins;
    /**
     * True when default.watch exists in the ClockSkin folder; it then replaces the built-in skin
     * and becomes the fallback selection.
     */
    private boolean hasDefaultWatch = false;
    private BroadcastReceiver screenOffReceiver;

    /**
     * Scans the ClockSkin folder on external storage for skins.
     * @return the skins found, sorted by the "sp_clock_skin_sort" setting
     */
    private List<ClockSkin> scanSkinFiles() {
        List<ClockSkin> skins = new ArrayList<>();
        int i;
        // With these bounds the body runs once, with i equal to 1.
        for (i = 1; i < 1 + 1; i++) {
            File filesDir;
            if (i == 0) {
                filesDir = new File("/system/media/InsideClockSkin");
            } else {
                filesDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/");
            }
            if (filesDir.isDirectory()) {
                final File[] files = filesDir.listFiles();
                if (files != null) {
                    // Sorting is skipped for a folder with one entry or none.
                    if (files.length > 1) {
                        String v = PreferenceManager.getDefaultSharedPreferences(
                                WatchApp.getInstance()).getString(
                                "sp_clock_skin_sort", null);
                        // A missing setting means mode 1. Mode 2 sorts by modification time,
                        // newest first, and any other mode sorts by name ignoring case. A
                        // non-numeric setting makes Integer.valueOf throw NumberFormatException.
                        final int sortMode = v == null ? 1 : Integer.valueOf(v);
                        Arrays.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(final File first, final File second) {
                                if (sortMode == 2) {
                                    // newest first
                                    return Long.compare(second.lastModified(), first.lastModified());
                                } else {
                                    try {
                                        return first.getName().toUpperCase().compareTo(second.getName().toUpperCase());
                                    } catch (java.lang.NullPointerException npe) {
                                        return 0;
                                    }
                                }
                            }
                        });
                    }

                    for (int j = 0; j < files.length; j++) {
                        // A subfolder is a skin whose preview is its clock_skin_model.png; a .zip,
                        // .watch or .face file is a skin by its own path, and other files are
                        // skipped.
                        String path = files[j].getAbsolutePath() + "/clock_skin_model.png";
                        if (files[j].isFile() && (files[j].getName().endsWith(".zip") || files[j].getName().endsWith(".watch") || files[j].getName().endsWith(".face"))) {
                            path = files[j].getAbsolutePath();
                        } else if (files[j].isFile()) {
                            continue;
                        }

                        ClockSkin eachSkin = new ClockSkin();
                        eachSkin.path = path;
                        eachSkin.name = files[j].getName();
                        // index is the position in the sorted folder listing, skipped files
                        // included, so a folder holding a.txt and b.zip gives b.zip index 1.
                        eachSkin.index = j;

                        skins.add(eachSkin);
                    }
                }
            }
        }
        return skins;
    }

    private void loadSkins() {
        thumbnailIds = new ArrayList<>();
        paths = new ArrayList<>();
        skins = new ArrayList<>();
        hasDefaultWatch = false;

        int rc = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // default.watch is only looked for when storage may be read; otherwise hasDefaultWatch
        // stays false and the built-in skin is shown.
        if (rc != PackageManager.PERMISSION_DENIED
                && new File(Environment.getExternalStorageDirectory().getPath() + "/ClockSkin/default.watch").exists()) {
            hasDefaultWatch = true;
        }
        if (!hasDefaultWatch) {
            skins.addAll(defaultSkins());
        }
        // Without permission the folder is not scanned in this pass; the request uses code 10 and
        // is only made when no rationale is due.
        if (rc == PackageManager.PERMISSION_DENIED) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // ask for the permission unless a rationale should be shown first
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        10);
            }
        } else {
            skins.addAll(this.scanSkinFiles());
        }

        for (int i = 0; i < skins.size(); i++) {
            ClockSkin eachSkin = skins.get(i);
            // position is the skin's gallery page; setupGallery uses it for the start page and the
            // click handler uses it to index skins.
            eachSkin.position = i;

            // Built-in skins contribute a drawable id and file skins a path, so the adapter
            // receives two separate lists.
            if (eachSkin.resId > 0) {
                thumbnailIds.add(eachSkin.resId);
            }
            if (eachSkin.path != null) {
                paths.add(eachSkin.path);

            }
        }
    }

    private void setupGallery() {
        ClickableViewPager pager = this.findViewById(R.id.clock_gallery);
        pager.setOnItemClickListener(new ItemClickHandler());

        // allowDelete defaults to 1 and is passed to the adapter unchanged.
        int deletable = this.getIntent().getIntExtra("allowDelete", 1);
        pager.setAdapter(new GalleryAdapter(this, pager, deletable, this.thumbnailIds, this.paths));
        String filePath = PreferenceManager.getDefaultSharedPreferences(
                WatchApp.getInstance()).getString("watch_path", null);
        // An unset or empty watch_path selects default.watch when that file exists.
        if ((filePath == null || filePath.equals("")) && hasDefaultWatch) {
            filePath = "default.watch";
        }
        int pos = 0;
        // The first skin whose name equals the stored path becomes the start page; the built-in
        // skin has no name, and the page stays 0 when nothing matches.
        if (filePath != null) {
            for (ClockSkin eachSkin : skins) {
                if (eachSkin.name != null && eachSkin.name.equals(filePath)) {
                    pos = eachSkin.position;
                    break;
                }
            }
        }
        pager.setCurrentItem(pos);
    }

    /**
     * Closes this activity with the same result when a child activity returns 1011.
     * @param requestCode the request code of the started activity
     * @param resultCode  the result code returned by the child activity
     * @param data the intent passed to setResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(1011 == resultCode){
            setResult(1011);
            finish();
        }
        // super still runs after finish, since finish does not end this method.
        super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_select);
		this.loadSkins();
		this.setupGallery();

        // Finishes the picker when the screen turns off; registered here and unregistered in
        // onDestroy.
        this.screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {//화면이 꺼질때 ClockSelect도 끝나야 한다.
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(this.screenOffReceiver, intentFilter);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered; the exception is only
        // printed.
        try {
            this.unregisterReceiver(this.screenOffReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The single built-in skin: a drawable id with no path or name, at index 0.
	 */
	private List<ClockSkin> defaultSkins() {
		List<ClockSkin> skins = new ArrayList<>();
		ClockSkin skin = new ClockSkin();
		skin.resId = R.drawable.clock_science_fiction_2_model;
		skin.index = 0;
		skins.add(skin);
		return skins;
	}

    class ItemClickHandler implements ClickableViewPager.OnItemClickListener {
        @Override
        public void onItemClick(int position) {
            // position matches the index in skins because loadSkins numbered the list in the order
            // the adapter shows it.
            ClockSkin skin = skins.get(position);
            Intent intent = new Intent();
            Bundle data = new Bundle();
            // The caller receives the whole skin under changeData, its name under path and the
            // position as an Integer.
            data.putSerializable("changeData", skin);
            Log.d("OnItem click",position + " " + skin.index + " " + skin.path + " " + skin.name);
            data.putSerializable("path", skin.name);
            data.putSerializable("position", position);
            intent.putExtras(data);
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(WatchApp.getInstance()).edit();
            editor.putString("watch_index", String.valueOf(position));
            // String.valueOf turns a null name into the text "null", which is what the built-in
            // skin stores.
            editor.putString("watch_path", String.valueOf(skin.name));
            editor.apply();

            setResult(RESULT_OK, intent);
            finish();
            // finish only schedules closing, so the skin is still saved after it.
            ClockSkin.saveSelected(skin);
        }
    }


    /**
     * Serializable so it can travel in the result Bundle and be stored as a Base64 string; resId
     * is set for the built-in skin, and path and name for file skins.
     */
    public static class ClockSkin implements Serializable {
        int resId;
        String path;
        String name;
		int index;
		public int position;

		/**
		 * Stores the serialized skin under sp_clock_skin; when serialization fails or yields
		 * nothing, the previous value is kept.
		 */
		static void saveSelected(ClockSkin skin) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
            String val = "";
            try {
                val = serialize(skin);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (val != null && !val.equals("")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("sp_clock_skin", val);
                editor.apply();
            }
        }

        /*
        * Serialize the given object to a Base64 string
        */
        private static <T> String serialize(final T o) throws IOException {
            if (o == null) {
                return null;
            }

            // Writes the object with Java serialization into memory, then Base64-encodes the bytes
            // using the flag value 360.
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            String bytes = new String(Base64.encode(baos.toByteArray(), 360));
            oos.close();

            return bytes;
        }
    }
}
