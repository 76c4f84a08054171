/* Stand-in for the FishBun image picker (not served by any registry here): it picks through the system picker; see README. */
package com.sangcomz.fishbun.adapter.image.impl;

/** Names Glide as the loader of the picker's thumbnails; the system picker draws its own. */
public class GlideAdapter {
}
