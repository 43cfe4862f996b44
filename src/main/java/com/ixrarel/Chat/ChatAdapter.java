/*
 * Binds a list of chat messages to list rows. Each message gets an incoming or outgoing layout and
 * is shown as text, a thumbnail image or a voice clip. Image rows open the full file in a system
 * viewer, and voice rows play their file path through one MediaPlayer held by the adapter. getView
 * inflates a new view on every call and never reuses convertView.
 */
package com.ixrarel.Chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrarel.R;
import com.ixrarel.util.BitmapHelper;

import java.io.File;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private List<Msg> listMsg;
	private LayoutInflater inflater;
	private Handler handler;
	private Context cxt;

	/**
	 * One player is shared by every row, so starting a clip stops whichever clip is already
	 * playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	public ChatAdapter(Context context, List<Msg> alMsg) {
		cxt = context;
		listMsg = alMsg;
	}
	public ChatAdapter(Context context, List<Msg> alMsg,Handler h) {
		
		cxt = context;
		listMsg = alMsg;
		handler=h;
	}
	@Override
	public int getCount() {
		return listMsg.size();
	}

	@Override
	public Object getItem(int position) {
		return listMsg.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is looked up on every call and kept in the field; each row is inflated
		// fresh with a null parent.
		inflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// The uppercase test also covers the exact match, so "in" or "In" count as incoming and
		// any other value uses the outgoing layout; a null from throws NullPointerException.
		if (listMsg.get(position).from.equals("IN")
				|| listMsg.get(position).from.toUpperCase().equals("IN"))
			view = inflater.inflate(R.layout.chat_in, null);
		else
			view = inflater.inflate(R.layout.chat_out, null);
		TextView date = (TextView) view.findViewById(R.id.tv_sendtime);
		TextView msgView=(TextView) view.findViewById(R.id.tv_chatcontent);
		// The date field must hold epoch milliseconds as a decimal string; anything non-numeric
		// makes Long.valueOf throw NumberFormatException.
		CharSequence ss = DateFormat.format("yyyy-MM-dd kk:mm:ss", Long.valueOf(listMsg.get(position).date));
		date.setText(ss.toString());
		final String msg=listMsg.get(position).msg;
		String type=listMsg.get(position).type;
		Log.d("msg", msg);
		// Text is cleared first so image and voice rows show only their icon.
		msgView.setText("");
		if(type.equals("image"))
		{
			// For image messages msg is a file path; the reduced bitmap is drawn at 100 by 100
			// pixels at the left of the text view.
			Drawable d1=new BitmapDrawable(BitmapHelper.getSmallBitmap(msg));
			  d1.setBounds(0, 0, 100, 100);
			  msgView.setCompoundDrawables(d1, null, null, null);
			  msgView.setClickable(true);
			  msgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					File file = new File(msg);  
			        Intent it;
			        Uri mUri;
		            //查看大图，用媒体浏览器
            		it = new Intent(Intent.ACTION_VIEW);
        			mUri = Uri.parse("file://"+file.getPath() );
        			it.setDataAndType(mUri, "image/*");
        			cxt.startActivity(it);
				}
			});
		}
		else if(type.equals("voice"))
		{
			TextView time=(TextView) view.findViewById(R.id.tv_time);
			time.setText(listMsg.get(position).time);
			msgView.setText("");
			// Incoming clips show the sound icon on the right and outgoing clips show it on the
			// left.
			if (listMsg.get(position).from.toUpperCase().equals("IN"))
			{
				msgView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_sound_left, 0);
			}
			else
			{
				msgView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_sound_right, 0,  0, 0);
			}
			msgView.setClickable(true);
			msgView.setOnClickListener(new View.OnClickListener() {
				  
				  @Override  
				  public void onClick(View arg0) {  
					  playMusic(msg);  
		
				  }  
	      });
			
			
		}
		else
		{
			msgView.setText(msg);
		}
		return view;
	}

	/**
	 * Stops any current clip, resets the player so setDataSource is allowed from any state, then
	 * loads and prepares synchronously on the calling thread before starting; any failure, such as
	 * a missing file, only prints a stack trace.
	 */
	private void playMusic(String name) {  
		       try {  
		           if (mMediaPlayer.isPlaying()) {  
		               mMediaPlayer.stop();  
		           }  
		           mMediaPlayer.reset();  
		           mMediaPlayer.setDataSource(name);  
		           mMediaPlayer.prepare();  // 准备
		           mMediaPlayer.start();   // 开始  
		           mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
		             @Override  
		             public void onCompletion(MediaPlayer mp) {
		        
		             }  
		           });  
		       } catch (Exception e) {  
		           e.printStackTrace();  
		       }  
		   }

}
