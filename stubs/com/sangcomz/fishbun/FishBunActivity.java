/* Stand-in for the FishBun image picker (not served by any registry here): it picks through the system picker; see README. */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lets the system picker choose several images, then answers them under FishBun.INTENT_PATH when
 * their number lies between the minimum and the maximum.
 */
public class FishBunActivity extends Activity {
    static final String EXTRA_MIN = "min";
    static final String EXTRA_MAX = "max";
    /**
     * This stub never reads the preselected images, unlike FishBun, which opens its picker with
     * them already selected.
     */
    static final String EXTRA_SELECTED = "selected";
    static final String EXTRA_LIMIT_TEXT = "limit_text";
    static final String EXTRA_NOTHING_TEXT = "nothing_text";
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, null), PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ArrayList<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        Intent options = getIntent();
        // A count out of range cancels the whole pick after the toast, whereas FishBun keeps its
        // picker open.
        if (picked.size() < options.getIntExtra(EXTRA_MIN, 1)) {
            Toast.makeText(this, options.getStringExtra(EXTRA_NOTHING_TEXT), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } else if (picked.size() > options.getIntExtra(EXTRA_MAX, Integer.MAX_VALUE)) {
            Toast.makeText(this, options.getStringExtra(EXTRA_LIMIT_TEXT), Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FishBun.INTENT_PATH, picked));
        }
        finish();
    }
}
