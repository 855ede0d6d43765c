// Stand-in: the minified name of play-services-tasks' OnFailureListener in this build.
package c.a.b.b.h;

public interface f_2 {
    void a(Exception e);
}
