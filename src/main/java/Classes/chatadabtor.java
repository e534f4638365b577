/*
 * Renders chat entries into rows of the listchat layout. For each row, getView uses the sign of
 * the parsed recieverid to pick which of two description labels shows the text and which side the
 * row aligns to. For entries whose type is not "text", it hides both labels and shows a file-type
 * icon chosen by GetFileType. Labels and the icon are reset for every row because rows are
 * recycled.
 */
package Classes;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import obronex.mohsen.renalclinic.R;

public class chatadabtor extends ArrayAdapter<chat> {

    public chatadabtor(Activity context, ArrayList<chat> chlist) {
        super(context, 0, chlist);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        chat ch = getItem(position);
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listchat,parent,false);
        }
        RelativeLayout Row = convertView.findViewById(R.id.Row);
        TextView Id = convertView.findViewById(R.id.lblid);
        TextView Type = convertView.findViewById(R.id.lbltype);
        ImageView ImgFileType = convertView.findViewById(R.id.imgFileType);
        TextView DescriptionSender = convertView.findViewById(R.id.lbldescriptionsender);
        TextView DescriptionReciever = convertView.findViewById(R.id.lbldescriptionreciever);
        TextView ChatDate = convertView.findViewById(R.id.lblChatDate);
        Id.setText(ch.id);
        Type.setText(ch.type);
        ChatDate.setText(ch.chatdate);
        // A negative recieverid puts the text in the sender label, and zero or positive puts it in
        // the receiver label; recieverid must be an integer string, since parseInt throws
        // NumberFormatException otherwise, including on null.
        if(Integer.parseInt(ch.recieverid) <0)
        {
            DescriptionSender.setText(ch.description);
            DescriptionSender.setVisibility(View.VISIBLE);
            // The unused label is cleared and hidden because a recycled row may still carry the
            // other side's text.
            DescriptionReciever.setText("");
            DescriptionReciever.setVisibility(View.GONE);
        }
        else
        {
            DescriptionReciever.setText(ch.description);
            DescriptionReciever.setVisibility(View.VISIBLE);
            DescriptionSender.setText("");
            DescriptionSender.setVisibility(View.GONE);
        }
        // Hidden first so a recycled row that showed an icon before does not keep it for a text
        // entry.
        ImgFileType.setVisibility(View.GONE);
        // Any type other than exactly "text" counts as a file, and both description labels are
        // hidden so only the icon shows; a null type would throw NullPointerException here.
        if(!ch.type.equals("text"))
        {
            ImgFileType.setVisibility(View.VISIBLE);
            ImgFileType.setImageResource(GetFileType(ch.type));
            DescriptionSender.setVisibility(View.GONE);
            DescriptionReciever.setVisibility(View.GONE);
        }
        // Same sign test as above: a negative recieverid aligns the row right, and any other value
        // aligns it left.
        if(Integer.parseInt(ch.recieverid) <0)
        {
            Row.setGravity(Gravity.RIGHT);
        }
        else
        {
            Row.setGravity(Gravity.LEFT);
        }
        return convertView;
    }
    /**
     * Maps a type string to a drawable id by exact, case-sensitive match; "jpg" gives the jpg
     * drawable, but "JPG" or an unlisted type such as "zip" falls through and returns 0, which is
     * not a valid drawable id.
     */
    private int GetFileType(String FileType)
    {
        int imagetype = 0;
        switch(FileType)
        {
            case "3gp":
                imagetype = R.drawable.tgp;
                break;
            case "jpg":
                imagetype = R.drawable.jpg;
                break;
            case "mp3":
                imagetype = R.drawable.mp3;
                break;
            case "xls":
                imagetype = R.drawable.xls;
                break;
            case "mp4":
                imagetype = R.drawable.mp4;
                break;
            case "doc":
                imagetype = R.drawable.doc;
                break;
            case "pdf":
                imagetype = R.drawable.pdf;
                break;
        }
        return imagetype;
    }
}
