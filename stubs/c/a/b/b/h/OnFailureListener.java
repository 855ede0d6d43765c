// Stand-in: play-services-tasks' OnFailureListener under the minified package of this build.
package c.a.b.b.h;

public interface OnFailureListener {
    void onFailure(Exception e);
}
