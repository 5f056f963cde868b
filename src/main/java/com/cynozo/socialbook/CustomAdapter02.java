/*
 * Binds Couple items to checkbox rows and caps how many may be selected at once. The constructor
 * counts the items already selected. Each row's click listener compares that running count with
 * the limit before it accepts a new check, and either rejects the check with a toast or updates
 * the item and the count.
 */
package com.cynozo.socialbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class CustomAdapter02 extends ArrayAdapter<Couple> {
	   
    private Context context; 
    private int layoutResourceId;     
    private List<Couple> data = null;

    private int limit;
    /**
     * Number of selected items, seeded in the constructor and changed by each accepted checkbox
     * click.
     */
    private int checkedCounter;
    
    public CustomAdapter02(Context context, int layoutResourceId, List<Couple> data, int limit) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.limit = limit;
        for(int i = 0; i < data.size(); i++)
        	if(data.get(i).isSelected())
        		checkedCounter++;
    }
 
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row;
        FriendHolder holder;
        
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call because convertView is ignored, so holders are never
		// reused.
		row = vi.inflate(layoutResourceId, parent, false);
         
        holder = new FriendHolder();
        holder.imgIcon = (ImageView)row.findViewById(R.id.imgIconChk);
        holder.txtTitle = (TextView)row.findViewById(R.id.txtTitleChk);
        holder.chk = (CheckBox)row.findViewById(R.id.checkBoxChk);
        row.setTag(holder);
        
        holder.chk.setOnClickListener( new View.OnClickListener() { 
        	
        	public void onClick(View v) { 
        		CheckBox cb = (CheckBox) v ;
        		// Unchecking is always accepted; a new check is undone once the count has reached
        		// the limit, e.g. limit 3 with 3 already selected.
        		if (checkedCounter >= limit && cb.isChecked()) {
        			cb.setChecked(false);
        			Toast.makeText(context, context.getString(R.string.tooManyFriends), Toast.LENGTH_SHORT).show();
				}
        		else {
        			Couple couple = (Couple) cb.getTag();
        			couple.select(cb.isChecked());
        			// The tagged Couple and data.get(position) are the same object, so the flag is
        			// set on it twice.
        			data.get(position).select(cb.isChecked());
        			if(cb.isChecked())
        				checkedCounter++;
        			else
        				checkedCounter--;
        		}
        	    
        	} 
        });   
        
        Couple couple = data.get(position);    
        holder.txtTitle.setText(couple.getValue());
        holder.imgIcon.setImageBitmap(Utility.findPicture(couple.getKey(), false, context));
        // setChecked fires no OnClickListener, so restoring the saved state leaves the counter
        // unchanged.
        holder.chk.setChecked(couple.isSelected());
        holder.chk.setTag(couple);
    
        return row;
    }   
    
    class FriendHolder
    {
        ImageView imgIcon;
        TextView txtTitle;
        CheckBox chk;
    }
}
