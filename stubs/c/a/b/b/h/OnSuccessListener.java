// Stand-in: play-services-tasks' OnSuccessListener under the minified package of this build.
package c.a.b.b.h;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
