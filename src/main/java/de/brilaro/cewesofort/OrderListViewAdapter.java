/*
 * Fills an expandable list with photo orders, one group row and one detail child per order. The
 * group row shows a combined label block and count block built by Order.getAllformats, plus a
 * thumbnail. The child row shows the three format counts as plain numbers. Thumbnails are decoded
 * at reduced size. When an image file cannot be opened, the matching rows are removed from the
 * database through DBHelper, while the adapter's own list stays as it was.
 */
package de.brilaro.cewesofort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class OrderListViewAdapter extends BaseExpandableListAdapter {
    
    private final Context context;
    private final ArrayList<Order> orderList;
    private final String LOG_TAG = OrderListViewAdapter.class.getSimpleName();
    
    public OrderListViewAdapter(Context context, ArrayList<Order> list) {
        this.context = context;
        // Only the list is copied, not its Order objects. Adding or removing orders in the
        // caller's list later does not change the rows, but count changes made on a shared Order
        // do show up.
        orderList = new ArrayList<>();
        orderList.addAll(list);
    }
    
    @Override
    public int getGroupCount() {
        return orderList.size();
    }
    
    @Override
    public int getChildrenCount(int groupPosition) {
        // A single child per group is enough because the detail layout shows all three counts at
        // once.
        return 1;
    }
    
    @Override
    public Object getGroup(int groupPosition) {
        return orderList.get(groupPosition);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Integer result;
        
        // Position 0 maps to 10x15, 1 to 13x18 and 2 to 15x20. Any other position gives 0.
        switch (childPosition) {
            case 0:
                result = orderList.get(groupPosition).getCountformat10x15();
                break;
            case 1:
                result = orderList.get(groupPosition).getCountformat13x18();
                break;
            case 2:
                result = orderList.get(groupPosition).getCountformat15x20();
                break;
            default:
                result = 0;
                break;
        }
        
        return result;
    }
    
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which change when the list changes, so hasStableIds below
        // returns false.
        return groupPosition;
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
    
    @Override
    public boolean hasStableIds() {
        return false;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
        Order currenOrder = (Order) getGroup(groupPosition);
        
        // A recycled row is reused as it is. Otherwise the row is inflated without a parent, which
        // is why InflateParams is suppressed.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_order_master, null);
        }

        String formats = "";
        String counters = "";
        // getAllformats puts exactly one entry into its map, so this loop ends holding that entry.
        // For example, with 2 prints of 10x15 and 1 of 15x20, the key is the first label, a
        // newline and the third label, and the value is "2×", a newline and "1×". With all counts
        // at 0, both are empty.
        Set set = currenOrder.getAllformats(context).entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()){
            Map.Entry mentry = (Map.Entry)iterator.next();
            formats = (String) mentry.getKey();
            counters = (String) mentry.getValue();
        }

        TextView formatTV = (TextView) convertView.findViewById(R.id.list_item_format_textview_master);
        formatTV.setText(formats);

        TextView countertTV = (TextView) convertView.findViewById(R.id.list_item_count_textview_master);
        countertTV.setText(counters);

        ImageView image = (ImageView) convertView.findViewById(R.id.list_item_icon);

        File imagePath = new File(currenOrder.getSourceImagePath());
        // Catching Error keeps a failed decode, such as running out of memory, from crashing the
        // list. When decodeFile returns null for a missing file, the image is cleared.
        try {
            Log.d(LOG_TAG, imagePath.toString());
            image.setImageBitmap(decodeFile(imagePath));
        } catch (Error er){
            Log.e(LOG_TAG, "Fehler beim Einlesen von Bitmap", er);
        }
        return convertView;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The last order gets its own detail layout. The child view is always inflated new, so
        // convertView is never reused here.
        if (groupPosition == getGroupCount() - 1) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.last_list_item_order_detail, null);
        } else {
            LayoutInflater minflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = minflater.inflate(R.layout.list_item_order_detail, null);
        }

        Order currentOrder = (Order) getGroup(groupPosition);

        TextView countert1TV = (TextView) convertView.findViewById(R.id.list_item_count1_textview_detail);
        countert1TV.setText(String.valueOf(currentOrder.getCountformat10x15()));

        TextView countert2TV = (TextView) convertView.findViewById(R.id.list_item_count2_textview_detail);
        countert2TV.setText(String.valueOf(currentOrder.getCountformat13x18()));

        TextView countert3TV = (TextView) convertView.findViewById(R.id.list_item_count3_textview_detail);
        countert3TV.setText(String.valueOf(currentOrder.getCountformat15x20()));
        
        return convertView;
    }
    
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Decodes images for displaying in imageviews.
     * Optimized to prevent memory errors.
     * If the file is missing, its order is deleted from the database.
     *
     * @param f File with the image
     * @return Returns image as a bitmap
     */
    private Bitmap decodeFile(File f) {
        Bitmap b = null;

        //Decode Image Size
        try {
            // This first pass reads only the image's width and height into o, without allocating
            // pixels.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            //The new size we want to scale to
            final int REQUIRED_SIZE = 70;

            //Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // The size is halved while both halves stay at least 70. For example, 1000x800 becomes
            // 500x400 (scale 2), then 250x200 (scale 4), then 125x100 (scale 8). It stops there
            // because 125/2 is 62, which is below 70, so the scale is 8. If the bounds could not
            // be read, the scale stays 1.
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass decodes the pixels, keeping every scale-th pixel in each direction.
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            b = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
        } catch (FileNotFoundException e) {
            DBHelper database = DBHelper.getInstance(context);
            database.deleteOrder(f.getPath());
        } catch (IOException e) {
            // Here b is either still null or already decoded, depending on which read or close
            // step failed.
            e.printStackTrace();
        }
        return b;
    }
}
