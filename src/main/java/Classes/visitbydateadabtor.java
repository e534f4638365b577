/*
 * Binds Visit objects to rows of the listvisitbydate layout, showing code, time and patient name
 * but not the date, while allvisitdayadabtor shows the time and date.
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

public class visitbydateadabtor extends ArrayAdapter<Visit> {
    public visitbydateadabtor(Activity context, ArrayList<Visit> visitlist) {
        super(context, 0, visitlist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Visit visit = getItem(position);
        // A row is inflated only when no recycled view is passed in; a reused view has its code,
        // time and name labels overwritten below.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listvisitbydate,parent,false);
        }
        TextView Id = convertView.findViewById(R.id.lblcode);
        TextView time = convertView.findViewById(R.id.lblTime);
        TextView paitientname = convertView.findViewById(R.id.lblPatientName);

        Id.setText(visit.code);
        time.setText(visit.visittime);
        paitientname.setText(visit.patientname);

        return convertView;
    }
}
