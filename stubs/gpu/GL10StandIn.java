// Stand-in for the device's OpenGL ES 1.x driver (GL10), written for this project: there is no GPU
// here. It answers what the engine asks (version and extension strings, texture names) and counts
// the calls it is given; it draws nothing.
package gpu;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public final class GL10StandIn implements InvocationHandler {
    /** How often each GL call was made. */
    public final Map<String, Integer> calls = new HashMap<>();
    /** Texture names that exist now (generated and not deleted). */
    public final Set<Integer> textures = new HashSet<>();
    private int nextTexture = 1;

    public static GL10 create(GL10StandIn driver) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, driver);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        calls.merge(name, 1, Integer::sum);
        switch (name) {
            case "glGetString":
                return (Integer) args[0] == GL10.GL_EXTENSIONS ? "GL_OES_draw_texture" : "OpenGL ES-CM 1.1 stand-in";
            case "glGenTextures": {
                int[] ids = (int[]) args[1];
                for (int i = 0; i < (Integer) args[0]; i++) {
                    ids[(Integer) args[2] + i] = nextTexture;
                    textures.add(nextTexture++);
                }
                return null;
            }
            case "glDeleteTextures": {
                int[] ids = (int[]) args[1];
                for (int i = 0; i < (Integer) args[0]; i++) {
                    textures.remove(ids[(Integer) args[2] + i]);
                }
                return null;
            }
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "GL10StandIn";
            default:
                // glGetError is the only other call that returns a value: no error.
                return method.getReturnType() == int.class ? 0 : null;
        }
    }
}
