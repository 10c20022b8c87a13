/*
 * Renders each share target as a row with its application's label and icon. items holds the same
 * array passed to the ArrayAdapter superclass, so getView indexes it by position, and every
 * element must be a ResolveInfo.
 */
package tv.evtario.movieridefx.setup;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tv.evtario.movieridefx.R;

public class ShareListAdapter extends ArrayAdapter {
 
    Activity activity;
    int layoutId;
    Object[] items;
 
    public ShareListAdapter(Activity context, int layoutId, Object[] data) {
        super(context, layoutId, data);
        activity = context;
        items = data;
        this.layoutId = layoutId;
    }
 
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View row = inflater.inflate(layoutId, null);
        TextView label = (TextView)row.findViewById(R.id.textViewShareName);

        // Label and icon come from the owning application rather than the activity, so two
        // activities of one app show the same name and icon.
        label.setText((((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager())).toString());
        ImageView image = (ImageView)row.findViewById(R.id.ImageViewShareLogo);
        image.setImageDrawable(((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));
        return row;
    }
}
