/*
 * Lists voice clips and plays at most one at a time. getView binds each row: local time, length in
 * seconds, side and background by direction, with the playing clip highlighted and a tap sent to
 * play. play and stopPlaying share the player and playing fields, and each change to playing is
 * followed by notifyDataSetChanged so the highlight follows the sound.
 */
package com.yw.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galletro.utils.TimeUtil;
import com.yw.aodiheng.R;

import java.io.IOException;
import java.util.List;

/**
 * Rows of voice clips, the device's on the left and those sent on the right. Tapping a clip plays
 * it from its URL (the playing one is highlighted); tapping it again stops it.
 */
public class VoiceAdapter extends BaseAdapter {

    private final Context context;
    private final List<VoiceItem> voices;
    /**
     * Non-null only while a clip is preparing or playing; stopPlaying releases it.
     */
    private MediaPlayer player;
    /**
     * Compared by reference in getView and play, so the highlight and the tap-to-stop depend on
     * the same VoiceItem object staying in the list.
     */
    private VoiceItem playing;

    public VoiceAdapter(Context context, List<VoiceItem> voices) {
        this.context = context;
        this.voices = voices;
    }

    @Override
    public int getCount() {
        return voices.size();
    }

    @Override
    public Object getItem(int position) {
        return voices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every property below, background and click listener included, is
        // set again for each position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false);
        }
        // Final so the click listener captures this row's item, not a later one bound to the
        // recycled view.
        final VoiceItem voice = voices.get(position);
        ((TextView) convertView.findViewById(R.id.tv_time)).setText(TimeUtil.toLocalTime(voice.getCreateTime()));
        TextView voiceView = (TextView) convertView.findViewById(R.id.tv_voice);
        voiceView.setText(voice.getLength() + context.getString(R.string.s));
        ((LinearLayout.LayoutParams) voiceView.getLayoutParams()).gravity =
                voice.isOutgoing() ? Gravity.END : Gravity.START;
        // The layout params place the bubble at one side of the row; this aligns the text inside
        // it the same way.
        voiceView.setGravity(voice.isOutgoing() ? Gravity.END : Gravity.START);
        if (voice == playing) {
            voiceView.setBackgroundResource(R.drawable.bg_voice_playing);
        } else {
            voiceView.setBackgroundResource(voice.isOutgoing() ? R.drawable.bg_voice_out : R.drawable.bg_voice_in);
        }
        voiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play(voice);
            }
        });
        return convertView;
    }

    private void play(VoiceItem voice) {
        // Checked before stopPlaying, which clears playing.
        boolean wasPlaying = voice == playing;
        // Any other clip is stopped first, so only one plays.
        stopPlaying();
        if (wasPlaying) {
            return;
        }
        player = new MediaPlayer();
        playing = voice;
        try {
            player.setDataSource(voice.getPath());
            // prepareAsync returns at once; start waits for onPrepared, so loading from the URL
            // does not block the UI thread.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    stopPlaying();
                    return true;
                }
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stopPlaying();
        }
        // Redraws so the tapped clip shows bg_voice_playing.
        notifyDataSetChanged();
    }

    /** Stops and releases the clip being played, if any. */
    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Notifies only when a highlight was shown, so stopping with nothing playing causes no
        // redraw.
        if (playing != null) {
            playing = null;
            notifyDataSetChanged();
        }
    }
}
