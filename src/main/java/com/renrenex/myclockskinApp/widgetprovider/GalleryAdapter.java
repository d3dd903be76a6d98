/*
 * Builds the swipeable preview pages of a clock-skin picker, one page per built-in skin resource
 * id followed by one per skin path, and lets the user delete path-based skins. The page count is
 * fixed when the adapter is constructed. The pager creates pages through instantiateItem and
 * removes them through destroyItem, and `views` keeps the live page for each position. Previews
 * come from a raw resource, from a file inside a .zip, .watch or .face archive, or from a plain
 * image file, and are drawn in a square 80% of the shorter screen side. After a delete, the
 * adapter is set on the pager again so every page is rebuilt.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrenex.ClockSkinCoco.ClickableViewPager;
import com.renrenex.ClockSkinCoco.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class GalleryAdapter extends PagerAdapter {
  private final Context context;
  private final List<Integer> intClockIds;
  private final List<String> stringSkinPaths;
  private final LayoutInflater inflater;
  private final ArrayList<View> views;
  private final GalleryAdapter adapter;
  private final ClickableViewPager pager;
  /**
   * Only true when the constructor got showGallery == 1. It gates the per-page delete button.
   */
  private boolean showDelete;
  /**
   * Shorter side of the screen in pixels, or 360 when no WindowManager is available. Previews are
   * scaled to 0.8 of it, so 360 gives 288x288.
   */
  private final int thumbSize;

  GalleryAdapter(Context context, ClickableViewPager pager, int showGallery, List<Integer> builtinIds,
      List<String> pathSkins) {
    this.adapter = this;
    this.context = context;
    this.pager = pager;
    showDelete = (showGallery == 1);
    inflater = LayoutInflater.from(context);
    intClockIds = builtinIds;
    stringSkinPaths = pathSkins;
    views = new ArrayList<>();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (wm == null)
      thumbSize = 360;
    else {
      Display display = wm.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      int height = metrics.heightPixels;
      int width = metrics.widthPixels;
      thumbSize = height > width ? width : height;
    }
    // Reserves one null slot per page. With 2 resource ids and 3 paths there are 5 pages:
    // positions 0-1 are resources and positions 2-4 map to paths 0-2. A null path list gives only
    // resource pages, so the path lookups in createItemView are never reached.
    for (int i = 0; i < (stringSkinPaths != null ? stringSkinPaths.size() : 0) + intClockIds.size(); i++)
      views.add(null);
  }

  private Bitmap loadBitmap(String fname) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel instead of 4, at the cost of dropping alpha.
    opt.inPreferredConfig = Bitmap.Config.RGB_565;
    opt.inPurgeable = true;
    opt.inInputShareable = true;
    return BitmapFactory.decodeFile(fname, opt);
  }

  @Override
  public int getCount() {
    return views.size();
  }

  // name of the folder that contains the last path element
  private CharSequence getFolderName(String path) {
    // The greedy prefix means group 1 is the second-to-last segment:
    // "/sdcard/skins/Foo/clock_skin_model.png" gives "Foo". A string with no slash, such as a
    // resource id, gives "".
    Matcher m = Pattern.compile(".*/([^/]*)/[^/]*").matcher(path);
    return m.find() ? m.group(1) : "";
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // An index error is swallowed.
    try {
      container.removeView(views.get(position));
      views.set(position, null);
    } catch (IndexOutOfBoundsException e) {
    }
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Each call builds a fresh view. The view itself is the page key that isViewFromObject
    // compares by identity.
    View v = createItemView(position, container);
    views.set(position, v);
    container.addView(v);
    return v;
  }

  private View createItemView(int position, final ViewGroup parent) {
    Bitmap bitmap = null;
    ViewHolder holder = new ViewHolder();
    View v = inflater.inflate(R.layout.clock_gallery_item, parent, false);
    holder.preview = v.findViewById(R.id.clock_gallery_preview);
    holder.folderName = v.findViewById(R.id.folder_name);
    Button btn = v.findViewById(R.id.delete_clock);
    // The button is shown only for path skins whose path does not end in "default.watch". Resource
    // skins and every page when showDelete is false hide it.
    if (showDelete && (position >= intClockIds.size()) && !stringSkinPaths.get(position - intClockIds.size()).endsWith("default.watch")) {
      Log.d("delete skin getView", position + " " + stringSkinPaths.get(position - intClockIds.size()));
      // A one-element array lets the click listener clamp the captured position in place.
      final int[] pos = { position };
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // If the position is past the end of the path list, it is clamped to the last path.
          if ((pos[0] - intClockIds.size()) >= stringSkinPaths.size()) {
            pos[0] = intClockIds.size() + stringSkinPaths.size() - 1;
          }
          // Held in an array so the dialog listener can rewrite it to the folder path.
          final String[] deletePath = { stringSkinPaths.get(pos[0] - intClockIds.size()) };
          new AlertDialog.Builder(context).setTitle(R.string.delete_skin).setMessage(R.string.are_you_sure)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  Log.d("delete skin", deletePath[0] + " " + pos[0]);
                  // a folder skin is listed by its model image, delete the whole folder
                  if (deletePath[0].endsWith("/clock_skin_model.png")) {
                    deletePath[0] = deletePath[0].substring(0, deletePath[0].indexOf("/clock_skin_model.png"));
                  }
                  File deleteFile = new File(deletePath[0]);
                  if (deleteFile.isDirectory()) {
                    // Directory contents go first because File.delete only removes empty
                    // directories.
                    deleteRecursive(deleteFile);
                  }
                  deleteFile.delete();
                  adapter.notifyDataSetChanged();
                  // Setting the adapter again makes the pager rebuild every page.
                  // notifyDataSetChanged alone keeps existing pages because getItemPosition is not
                  // overridden. The deleted path stays in the list, so pages keep the positions of
                  // the activity's skins, and now renders as the "deleted" placeholder.
                  pager.setAdapter(adapter);
                  // Moves the view to the page after the deleted one.
                  pager.setCurrentItem(pos[0] + 1);
                }
              }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
              }).show();
        }
      });
    } else {
      btn.setVisibility(View.INVISIBLE);
    }
    v.setTag(holder);
    if (position < intClockIds.size()) {
      holder.folderName.setText(getFolderName(intClockIds.get(position).toString()));
      Bitmap bmp = decodeRawResource(context, intClockIds.get(position));
      if (bmp != null) {
        holder.preview.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int) (0.8 * thumbSize), (int) (0.8 * thumbSize), true));
      }
    } else {
      // Clamps an index past the path list to its last entry, as the delete listener does.
      if ((position - intClockIds.size()) >= stringSkinPaths.size()) {
        position = intClockIds.size() + stringSkinPaths.size() - 1;
      }
      String path = stringSkinPaths.get(position - intClockIds.size());
      File checkSkin = new File(path);
      // A path that no longer exists, for example after a delete, shows the placeholder image with
      // the label "deleted".
      if (!checkSkin.exists()) {
        holder.folderName.setText("deleted");
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.deleteclock);
        holder.preview
            .setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (0.8 * thumbSize), (int) (0.8 * thumbSize), true));
      } else {
        if (checkSkin.isFile() && checkSkin.getName().endsWith(".zip")) {
          // Appending "/dummy" makes getFolderName return the archive's own file name:
          // ".../skins/Foo.zip" gives "Foo.zip".
          holder.folderName.setText(getFolderName(path + "/dummy"));
          try (ZipFile zipFile = new ZipFile(path)) {
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            String modelName = "clock_skin_model.png";
            // Every entry is scanned and the last name containing the model image wins. With no
            // match, the bare name is tried.
            while (e.hasMoreElements()) {
              ZipEntry ze = e.nextElement();
              if (ze.getName().contains("clock_skin_model.png")) {
                modelName = ze.getName();
              }
            }
            // A missing entry makes getEntry return null, and the resulting exception is caught
            // below. The bitmap stays null and no preview is set.
            bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry(modelName)));
          } catch (IOException | NullPointerException | IllegalArgumentException ignore) {
          }
        } else if (checkSkin.isFile() && checkSkin.getName().endsWith(".watch")) {
          holder.folderName.setText(getFolderName(path + "/dummy"));
          try (ZipFile zipFile = new ZipFile(path)) {
            bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry("preview.jpg")));
          } catch (IOException | NullPointerException | IllegalArgumentException ignore) {
          }
        } else if (checkSkin.isFile() && checkSkin.getName().endsWith(".face")) {
          holder.folderName.setText(getFolderName(path + "/dummy"));
          try (ZipFile zipFile = new ZipFile(path)) {
            bitmap = BitmapFactory.decodeStream(zipFile.getInputStream(zipFile.getEntry("preview.png")));
          } catch (IOException | NullPointerException | IllegalArgumentException ignore) {
          }
        } else {
          // Anything else is treated as an image file directly, and the label is its folder's
          // name.
          holder.folderName.setText(getFolderName(path));
          bitmap = loadBitmap(stringSkinPaths.get(position - intClockIds.size()));
        }
        if (bitmap != null) {
          holder.preview
              .setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (0.8 * thumbSize), (int) (0.8 * thumbSize), true));
        }
      }
    }
    return v;
  }

  private void deleteRecursive(File fileOrDirectory) {
    // Goes depth first, removing each child's contents before the child itself. The caller deletes
    // the top directory.
    for (String child : fileOrDirectory.list()) {
      Log.d("         deleting : ", child);
      final File file = new File(fileOrDirectory, child);
      if (file.isDirectory()) {
        deleteRecursive(file);
      }
      file.delete();
    }
  }

  private Bitmap decodeRawResource(Context context, int id) {
    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inPreferredConfig = Bitmap.Config.RGB_565;
    opt.inPurgeable = true;
    opt.inInputShareable = true;
    try (InputStream inputStream = context.getResources().openRawResource(id)) {
      return BitmapFactory.decodeStream(inputStream, null, opt);
    } catch (IOException e) {
      // A failure while closing the stream discards the decoded bitmap, and the caller then leaves
      // the preview empty.
      return null;
    }
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  private static class ViewHolder {
    private ImageView preview;
    private TextView folderName;
  }
}
