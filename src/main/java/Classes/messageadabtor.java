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

    public messageadabtor(Activity context, ArrayList<message> WorkerResults) {
        super(context, 0, WorkerResults);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        message mes = getItem(position);
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listmessage,parent,false);
        }
        TextView Id = (TextView)convertView.findViewById(R.id.lblcode);
        TextView WorkerName = (TextView)convertView.findViewById(R.id.lblTitle);
        TextView Mobile = (TextView)convertView.findViewById(R.id.lblMessage);
        TextView Tel = (TextView)convertView.findViewById(R.id.lblMessageDate);

        Id.setText(mes.code);
        WorkerName.setText(mes.title);
        Mobile.setText(mes.message);
        Tel.setText(mes.messagedate);
        return convertView;
    }
}
