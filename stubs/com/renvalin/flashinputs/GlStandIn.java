/*
 * Stand-in for the device's OpenGL ES, for tests only. It renders nothing: a Proxy implementing
 * GL11 that records each call with its arguments and gives out new texture names from
 * glGenTextures, so tests can call the renderer callbacks as GLSurfaceView's GL thread would.
 */
package com.renvalin.flashinputs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

public final class GlStandIn implements InvocationHandler {

	/** One entry a call: the method's name, then its arguments. */
	public final List<Object[]> calls = new ArrayList<>();
	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(),
		new Class<?>[] { GL11.class }, this);
	private int nextTexture = 1;

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		Object[] call = new Object[1 + (args == null ? 0 : args.length)];
		call[0] = method.getName();
		if (args != null) {
			System.arraycopy(args, 0, call, 1, args.length);
		}
		this.calls.add(call);
		if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
			int[] textures = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				textures[(Integer) args[2] + i] = this.nextTexture++;
			}
		}
		Class<?> type = method.getReturnType();
		// Every call that returns a value gives false, 0 or null here, so glIsTexture always
		// reports false, unlike OpenGL ES, where it reports true for a name that has been
		// generated and bound.
		return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
	}

	/** The calls of that name, in order. */
	public List<Object[]> calls(String name) {
		List<Object[]> found = new ArrayList<>();
		for (Object[] call : this.calls) {
			if (call[0].equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

}
