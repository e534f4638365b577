/*
 * Binds message objects to rows of the listmessage layout, copying each one's code, title, text
 * and date into four labels as they are, with no formatting or checks for empty or null values.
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

public class messageadabtor extends ArrayAdapter<message> {

    public messageadabtor(Activity context, ArrayList<message> messagelist) {
        super(context, 0, messagelist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        message mes = getItem(position);
        // A row is inflated only when no recycled view is supplied; otherwise the passed view is
        // reused, and all four labels are overwritten so no stale text remains.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listmessage,parent,false);
        }
        TextView Id = convertView.findViewById(R.id.lblcode);
        TextView Title = convertView.findViewById(R.id.lblTitle);
        TextView Message = convertView.findViewById(R.id.lblMessage);
        TextView MessageDate = convertView.findViewById(R.id.lblMessageDate);

        Id.setText(mes.code);
        Title.setText(mes.title);
        Message.setText(mes.message);
        MessageDate.setText(mes.messagedate);
        return convertView;
    }
}
