package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES context (GL10) that Android's GL thread hands the game.
 * Texture names are handed out in order by glGenTextures; glGetString names this stand-in,
 * glGetError reports no error, and every other call (binding, uploads, parameters) does nothing.
 * The pictures themselves are painted by ShadowPMGraphics.
 */
public final class StandInGL {
    public static GL10 create() {
        int[] next = {1};
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGenTextures":
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (int) args[0]; i++) {
                        names[(int) args[2] + i] = next[0]++;
                    }
                    return null;
                case "glGetString":
                    // Any name gives this one string, unlike GL, which answers the vendor,
                    // renderer, version or extension list it is asked for.
                    return "Stand-in GL";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "StandInGL";
                default:
                    Class<?> r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : null;
            }
        });
    }
}
