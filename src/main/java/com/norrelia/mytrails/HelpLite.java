/*
 * Shows a short help message with an optional title, a "more" button and a close button. The text
 * comes from the "id" resource extra or, failing that, the "message" extra, and with neither the
 * activity closes at once. "more" opens Help, forwarding "more_info_url" as its "url", then closes
 * this screen; any "no_more" extra hides that button.
 */
package com.norrelia.mytrails;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norrelia.mytrails.util.Logger;

public class HelpLite extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyTrailsApp.getInstance().finishCreating();
        
        setContentView(R.layout.help_lite);
        
        // -1 marks an absent extra, so a resource id takes priority over a "message" text.
        int message_id = getIntent().getIntExtra("id", -1);
        TextView message = (TextView) findViewById(R.id.message);
        if (message_id != -1) {
            message.setText(message_id);
        } else {
            CharSequence message_text = getIntent().getCharSequenceExtra("message");
            if (message_text != null) {
                message.setText(message_text);
            } else {
                Logger.warning("MyTrails", "HelpLite: No ID or MESSAGE");
                // The early return after finish keeps the title and buttons from being wired on a
                // screen that is already closing.
                finish();
                return;
            }
        }
        
        // "title_id" wins over "title"; with neither, the activity keeps its default title.
        int title_id = getIntent().getIntExtra("title_id",  -1);
        if (title_id != -1) {
            setTitle(title_id);
        } else if (getIntent().hasExtra("title")) {
                setTitle(getIntent().getStringExtra("title"));            
        }
        
        
        // Only the presence of "no_more" matters, not its value.
        if (!getIntent().hasExtra("no_more")) {        
            View more = findViewById(R.id.more);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HelpLite.this, Help.class);
                    // Without "more_info_url", Help falls back to its default manual address.
                    if (getIntent().hasExtra("more_info_url")) {
                        intent.putExtra("url", getIntent().getStringExtra("more_info_url"));
                    }
                    startActivity(intent);                
                    // Finishing here means Back from Help skips this short message.
                    finish();
                }
            });
        } else {
            findViewById(R.id.more).setVisibility(View.GONE);
        }
        
        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
