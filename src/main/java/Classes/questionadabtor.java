/*
 * Binds question objects to rows of the listquestion layout, blanking the response label when the
 * response is the literal string "null" rather than showing that word.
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

public class questionadabtor extends ArrayAdapter<question> {

    public questionadabtor(Activity context, ArrayList<question> qalist) {
        super(context, 0, qalist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        question qaa = getItem(position);
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listquestion,parent,false);
        }
        TextView Id = convertView.findViewById(R.id.lblcode);
        TextView Question = convertView.findViewById(R.id.lblQuestion);
        TextView Response = convertView.findViewById(R.id.lblResponse);
        TextView ResponseDate = convertView.findViewById(R.id.lblResponseDate);

        Id.setText(qaa.code);
        Question.setText(qaa.question);
        // Compares against the four-letter text "null": a response of "null" shows an empty label,
        // while "Pending" shows as is; a real null reference would throw NullPointerException
        // here.
        if(!qaa.response.equals("null")) {
            Response.setText(qaa.response);
        }
        else
        {
            // Set explicitly rather than skipped so a recycled row does not keep an earlier
            // question's response.
            Response.setText("");
        }
        ResponseDate.setText(qaa.questionDate);
        return convertView;
    }
}
