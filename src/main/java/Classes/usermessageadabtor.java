/*
 * Binds usermessage objects to rows of the listusermessage layout, filling the id, description and
 * date labels of each row with the entry's strings as they are, with no formatting.
 */
package Classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import obronex.mohsen.renalclinic.R;

public class usermessageadabtor extends ArrayAdapter<usermessage> {

    public usermessageadabtor(Activity context, ArrayList<usermessage> messagelist) {
        super(context, 0, messagelist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        usermessage userMessage = getItem(position);
        // A new row is inflated only when the list has none to recycle; a reused row has all three
        // labels rewritten below, so earlier text never shows through.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listusermessage,parent,false);
        }
        RelativeLayout layout = convertView.findViewById(R.id.Row);
        TextView Id = convertView.findViewById(R.id.lblId);
        TextView Description = convertView.findViewById(R.id.lblDescription);
        TextView MessageDate = convertView.findViewById(R.id.lblMessageDate);

        Id.setText(userMessage.id);
        MessageDate.setText(userMessage.messagedate);
        Description.setText(userMessage.description);

        return convertView;
    }
}
