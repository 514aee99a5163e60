// Stand-in for Matisse's GlideEngine: the Glide-backed ImageEngine the app passes in; unused because the system picker draws its own thumbnails.
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
