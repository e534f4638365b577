/*
 * Binds a list of Visit objects to rows of the listallvisitdays layout, showing only each visit's
 * time and date and not its code or patient name.
 */
package Classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import obronex.mohsen.renalclinic.R;

public class allvisitdayadabtor extends ArrayAdapter<Visit> {
    public allvisitdayadabtor(Activity context, ArrayList<Visit> visitlist) {
        super(context, 0, visitlist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Visit visit = getItem(position);
        // A row is inflated only when the list passes no recycled view; a recycled row is reused
        // and both labels are overwritten below, so no earlier visit's text stays visible.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listallvisitdays,parent,false);
        }
        TextView time = convertView.findViewById(R.id.lblTime);
        TextView visitdate = convertView.findViewById(R.id.lblDate);

        time.setText(visit.visittime);
        visitdate.setText(visit.visitdate);
        return convertView;
    }
}
