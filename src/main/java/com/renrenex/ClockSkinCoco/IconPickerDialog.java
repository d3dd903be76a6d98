/*
 * Lets the user pick a replacement icon for one app entry from the currently selected icon pack. A
 * grid lists the icon names that match the search text; tapping a cell loads that icon and encodes
 * it as a string, and Save puts the drawable into the caller's ImageView and stores the string
 * under the entry's package name plus "_image_data". The filterIcons method, the adapter and the
 * item-click listener all share filteredKeys, so positions in the grid always index the latest
 * filter result. filterIcons uses the search field and adapter, which exist only after
 * showIconPicker has set them up.
 */
package com.renrenex.ClockSkinCoco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

class IconPickerDialog {
  private final Context context;
  private final Activity activity;
  private GridView gridView;
  /**
   * Starts as the result of findIconNames(null) and is replaced on every filterIcons call.
   */
  private List<String> filteredKeys;
  private AppState.IconPackEntry iconSet = null;
  private AbsListView.OnScrollListener scrollListener;
  private CircleScroller scroller;
  private AppListBuilder.AppEntry iconEntry;

  private IconAdapter adapter;
  private EditText searchInput;
  private String selectedImageData = null;

  IconPickerDialog(Context context, Activity activity) {
    this.context = context;
    this.activity = activity;
    // With no app state or no selected pack, iconSet stays null and the grid is empty.
    if (MainActivity.appState != null) iconSet = MainActivity.appState.getSelectedIconPack();
    if (iconSet != null)
      filteredKeys = iconSet.findIconNames(null);
    else
      filteredKeys = new ArrayList<>();
  }

  /**
   * Replaces the list instead of editing it, then notifies the adapter so the grid asks getCount
   * again.
   */
  void filterIcons() {
      String searchText = searchInput.getText().toString();
      if (iconSet != null)
          filteredKeys = iconSet.findIconNames(searchText);
      else
          filteredKeys = new ArrayList<String>();
      adapter.notifyDataSetChanged();
  }

  @SuppressLint("DefaultLocale")
  void showIconPicker(AppListBuilder.AppEntry currentEntry, final ImageView iconView) {
    iconEntry = currentEntry;
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.iconlist_matrix);
    if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    searchInput = dialog.findViewById(R.id.iconsearch);
    searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Pre-fills the search with the entry's label in lower case with spaces removed, so "Play
    // Store" becomes "playstore"; the filterIcons call below applies it when the dialog opens.
    searchInput.setText(iconEntry.resolveLabel.toLowerCase().replace(" ",""));
    Button searchButton = dialog.findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        filterIcons();
      }
    });


    // The circular scroll indicator is only shown while the grid is scrolling
    scrollListener = new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItems) {
        // Passes the grid's current position to the scroller so it can redraw its progress.
        scroller.updateProgress(firstVisibleItem, visibleItemCount, totalItems);
        scroller.invalidate();
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
          case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            scroller.setVisibility(View.GONE);
            scroller.invalidate();
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            scroller.setVisibility(View.VISIBLE);
            scroller.invalidate();
            break;
          case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            scroller.setVisibility(View.VISIBLE);
            scroller.invalidate();
            break;
        }
      }
    };

    // A one-element array lets the item listener store a drawable that the Save listener later
    // reads, since anonymous classes can only capture effectively final locals.
    final Drawable[] selectedDrawable = new Drawable[1];
    AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the current filteredKeys, and each tap replaces the earlier choice.
        String drawableName = filteredKeys.get(position);
        selectedDrawable[0] = iconSet.loadIcon(drawableName);
        selectedImageData = iconSet.encodeIcon(selectedDrawable[0]);
      }
    };


    // The scroller gets square bounds equal to the screen size.
    int sizeX = WatchApp.getInstance().getScreenSize();
    int sizeY = sizeX;

    gridView = dialog.findViewById(R.id.icon_matrix_view);
    scroller = dialog.findViewById(R.id.circlescoller);


    scroller.updateBounds(sizeX, sizeY);

    adapter = new IconAdapter();
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(clickListener);
    gridView.setOnScrollListener(scrollListener);

    filterIcons();

    final Button saveButton = dialog.findViewById(R.id.save);
    final Button cancelButton = dialog.findViewById(R.id.cancel);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        dialog.dismiss();
        iconView.setImageDrawable(selectedDrawable[0]);
        // Preferences are written only when a tapped icon produced encoded data.
        if (selectedImageData != null) {
          final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WatchApp.getInstance());
          final SharedPreferences.Editor editor = prefs.edit();
          editor.putString(iconEntry.packageName + "_image_data", selectedImageData);
          editor.apply();
        }
      }
    });

    dialog.show();
  }

  /**
   * Reads filteredKeys live on each call, so after notifyDataSetChanged the grid reflects the
   * newest filter.
   */
  private class IconAdapter extends BaseAdapter {
    @Override
    public final int getCount() {
      return filteredKeys.size();
    }

    @Override
    public final Object getItem(int position) {
      return filteredKeys.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled cells are reused, and a new one is inflated only when none is offered.
      if (convertView == null) convertView = activity.getLayoutInflater().inflate(R.layout.gridview_item_4, parent, false);

      // With no icon pack, the cell is returned without an image.
      if (iconSet == null || filteredKeys == null) return convertView;

      String drawableName = filteredKeys.get(position);
      // The drawable is loaded from the pack each time a cell is bound, including when a recycled
      // cell is rebound while scrolling.
      Drawable icon = iconSet.loadIcon(drawableName);

      ImageView imageView = convertView.findViewById(R.id.item_image);
      imageView.setImageDrawable(icon);
      return convertView;
    }

  }
}
