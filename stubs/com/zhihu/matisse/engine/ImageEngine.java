// Stand-in for Matisse's ImageEngine: the thumbnail loader of Matisse's own grid. The stand-in picks through the system picker, which draws its own thumbnails, so nothing calls into it.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
