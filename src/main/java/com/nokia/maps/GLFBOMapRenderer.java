/*
 * Renders the map into an offscreen texture through a framebuffer object, then draws that texture
 * over the whole surface. When framebuffer objects are unavailable it falls back to the parent
 * renderer. onSurfaceCreated clears the built-state flags for each new GL context.
 * onSurfaceChanged picks the path, sizes a power-of-two texture from the scaled render size and
 * builds texture, texture coordinates and framebuffer. drawFrame binds that framebuffer, lets
 * map.draw fill it, then copies it to the screen through either the GL10 extension pack or GLES20,
 * as useGles2Api selects. Any GL error or incomplete framebuffer throws a RuntimeException.
 */
package com.nokia.maps;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

class GLFBOMapRenderer extends GLMapRenderer {
	/**
	 * True once texture and framebuffer exist for the current viewport size. A new surface or a
	 * size change clears it, so onSurfaceChanged builds them again.
	 */
	private boolean initialized;
	/**
	 * drawFrame binds this before map.draw, so the map lands in textureId instead of on the
	 * screen.
	 */
	private int framebufferId;
	/**
	 * Colour attachment of the framebuffer and, in the second pass, the texture drawn over the
	 * screen.
	 */
	private int textureId;
	/**
	 * Surface size in pixels from the last onSurfaceChanged. It is used to detect a resize and as
	 * the viewport of the on-screen pass.
	 */
	private int viewportWidth;
	private int viewportHeight;
	/**
	 * Power-of-two sizes of the offscreen texture and its depth buffer, each at least the matching
	 * scaled render size.
	 */
	private int textureWidth;
	private int textureHeight;
	/**
	 * Texture coordinates scaled to the part of the texture the map fills. They are rebuilt with
	 * each new texture and read by both draw paths.
	 */
	private FloatBuffer texCoordBuffer;
	// Two triangles covering the surface in device coordinates, with the matching texture
	// coordinates.
	private float[] vertices = { -1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f };
	private float[] texCoords = { 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 1f };
	/**
	 * The same array object as texCoords, not a copy, so the GLES20 path scales the same base
	 * coordinates.
	 */
	private float[] texCoordsAlt = texCoords;
	/**
	 * A direct buffer in native byte order, because GL reads client arrays outside the Java heap.
	 * Float.SIZE / 8 is 4 bytes per float, so the 18 floats take 72 bytes, and position(0) makes
	 * GL read from the first vertex.
	 */
	private FloatBuffer vertexBuffer = (FloatBuffer) ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8)
			.order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertices).position(0);

	@Override
	protected final void prepareFrame() {
		super.prepareFrame();
	}

	/**
	 * Doubles from 2 until reaching at least i, so the result is never below 2. For example, 720
	 * gives 1024, 1280 gives 2048 and 512 stays 512. Inputs of 2 or less, zero and negatives
	 * included, give 2. Inputs above 2^30 overflow the doubling and never end the loop.
	 */
	private static int nextPowerOfTwo(int i) {
		int potval = 2;
		while (potval < i) {
			potval *= 2;
		}
		return potval;
	}

	/**
	 * Runs once per new GL context, before onSurfaceChanged. Clearing the flags makes the next
	 * onSurfaceChanged and drawFrame create fresh objects instead of reusing ids from the lost
	 * context.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		// A new context holds none of the old texture, framebuffer or program.
		initialized = false;
		programLinked = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// GLES20 has framebuffer objects in its core API, so the extension is only required on the
		// GL10 path.
		useFramebufferObject = hasExtension(gl, "GL_OES_framebuffer_object") || useGles2Api;
		// Only the GLES20 branch below reads this flag; the GL10 branch builds a single-sample
		// framebuffer either way.
		useMultisample = hasExtension(gl, "GL_IMG_multisampled_render_to_texture");

		// Without framebuffer objects the parent handles the surface, and the map's render size is
		// reset because no scaled offscreen target exists.
		if( ! useFramebufferObject) {
			// Fall back to the default renderer without framebuffer objects
			super.onSurfaceChanged(gl, w, h);
			map.resetRenderSize();
			return;
		}

		// The map renders at the surface size times the render scale, truncated to int. At scale
		// 1.5, a 720 by 1280 surface gives 1080 by 1920, which nextPowerOfTwo turns into a 2048 by
		// 2048 texture.
		int zoomPreferredWidth  = (int)(w * map.getRenderScale());
		int zoomPreferredHeight = (int)(h * map.getRenderScale());

		map.setRenderSize(zoomPreferredWidth, zoomPreferredHeight);

		// Framebuffer texture size needs to be power of two
		textureWidth  = nextPowerOfTwo(zoomPreferredWidth);
		textureHeight = nextPowerOfTwo(zoomPreferredHeight);

		// Throws if an earlier GL call left an error, before any new object is made.
		checkGlError(gl);

		// A new surface size needs a texture, texture coordinates and framebuffer for its render
		// size, so the old ones are deleted and built again.
		if (initialized && (w != viewportWidth || h != viewportHeight)) {
			// Texture and framebuffer ids share one array, so each delete call reads its own slot:
			// index 0 for the texture and index 1 for the framebuffer.
			int[] old = { textureId, framebufferId };
			if (useGles2Api) {
				GLES20.glDeleteTextures(1, old, 0);
				GLES20.glDeleteFramebuffers(1, old, 1);
			} else {
				gl.glDeleteTextures(1, old, 0);
				((GL11ExtensionPack) gl).glDeleteFramebuffersOES(1, old, 1);
			}
			initialized = false;
		}

		// Stored after the comparison above, so the next call compares against this size.
		viewportWidth = w;
		viewportHeight = h;

		// Also true right after onSurfaceCreated, so a new context with an unchanged size still
		// gets new objects.
		if (!initialized) {
			if (useFramebufferObject) {
				if (!useGles2Api) {

					// create texture
					int texWidth = textureWidth;
					int texHeight = textureHeight;

					int textures[] = new int[1];
					gl.glGenTextures(1, textures, 0);
					int texture = textures[0];
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
					// A null pixel pointer allocates storage without filling it; the contents stay
					// undefined until map.draw renders into it.
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, texWidth, texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
					// No mipmaps are created, so a minification filter that uses none is needed
					// for the texture to be usable.
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

					// recalculate texture coordinates for non-power-of-two
					// textures

					float wRatio = (float) map.getWidth() / (float) texWidth;
					float hRatio = (float) map.getHeight() / (float) texHeight;
					// The map's image covers only map.getWidth() by map.getHeight() of the
					// texture, so each u is scaled by wRatio and each v by hRatio. If the map
					// reports 720 by 1280 inside a 1024 by 2048 texture, corner (1, 1) becomes
					// (0.703125, 0.625).
					int ntex = texCoords.length;
					float[] ctex = new float[ntex];
					// Coordinates come in u, v pairs, hence the step of 2.
					for (int i = 0; i < ntex; i += 2) {
						ctex[i] = texCoords[i] * wRatio;
						ctex[i + 1] = texCoords[i + 1] * hRatio;
					}

					// Texture vertex buffer
					ByteBuffer tbb = ByteBuffer.allocateDirect((ntex) * Float.SIZE / 8);
					tbb.order(ByteOrder.nativeOrder());
					texCoordBuffer = tbb.asFloatBuffer();
					texCoordBuffer.put(ctex);
					texCoordBuffer.position(0);

					textureId = texture;

					checkGlError(gl);

					// create framebuffer
					int width = textureWidth;
					int height = textureHeight;

					int target = GL10.GL_TEXTURE_2D;
					GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;
					int[] framebuffers = new int[1];
					gl11ep.glGenFramebuffersOES(1, framebuffers, 0);
					int framebuffer = framebuffers[0];
					gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffer);

					// A 16-bit depth renderbuffer the size of the texture is attached so map.draw
					// can depth-test offscreen. Attachments of one framebuffer need matching
					// sizes.
					int[] renderbuffers = new int[1];
					gl11ep.glGenRenderbuffersOES(1, renderbuffers, 0);
					int depthbuffer = renderbuffers[0];
					gl11ep.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);
					gl11ep.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES,
							GL11ExtensionPack.GL_DEPTH_COMPONENT16, width, height);
					gl11ep.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES,
							GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES, GL11ExtensionPack.GL_RENDERBUFFER_OES, depthbuffer);
					// Attaches mip level 0 of the texture as colour target, so drawing into this
					// framebuffer writes the texture.
					gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES,
							target, texture, 0);

					// On an incomplete framebuffer this throws with the status in hex and leaves
					// initialized false, so the next onSurfaceChanged builds again.
					int status = gl11ep.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
					if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
						throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
					}
					// Rebinds the default framebuffer, so other drawing goes to the screen until
					// drawFrame binds this one.
					gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
					framebufferId = framebuffer;

					checkGlError(gl);
				} else {

					// create texture
					textureId = createTexture(textureWidth, textureHeight);

					checkGlError(gl);

					// create framebuffer
					int width = textureWidth;
					int height = textureHeight;

					int target = GL10.GL_TEXTURE_2D;
					int[] framebuffers = new int[1];
					GLES20.glGenFramebuffers(1, framebuffers, 0);
					int framebuffer = framebuffers[0];
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

					int[] renderbuffers = new int[1];
					GLES20.glGenRenderbuffers(1, renderbuffers, 0);
					int depthbuffer = renderbuffers[0];
					GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthbuffer);
					// When the multisampled render-to-texture extension is reported, depth storage
					// and colour attachment go through native calls instead of the plain GLES20
					// ones.
					if(useMultisample) {
						RenderbufferStorageMultisampleImg(width, height);
					} else {
						GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
					}
					GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthbuffer);
					
					if(useMultisample) {
						FramebufferTexture2DMultisampleImg(textureId);
					} else {
						GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, textureId, 0);
					}

					int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
					if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
						throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
					}
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
					framebufferId = framebuffer;

					checkGlError(gl);
				}
				// Set only after every object is built and checked, so a throw above leaves it
				// false.
				initialized = true;
			}
		}
	}

	/**
	 * Native counterparts of the renderbuffer storage and texture attachment calls. They are used
	 * only when useMultisample is true.
	 */
	private native void RenderbufferStorageMultisampleImg(int width, int height);
	private native void FramebufferTexture2DMultisampleImg(int texture);

	private boolean useFramebufferObject;
	private boolean useGles2Api;
	private boolean useMultisample;

	/**
	 * Pads both the extension list and the name with spaces, so only a whole name matches. A name
	 * that is just the prefix of a longer listed extension is not found.
	 */
	private static boolean hasExtension(GL10 gl, String extension) {
		String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		return extensions.indexOf(" " + extension + " ") >= 0;
	}

	/**
	 * Reads one pending error flag and throws with its code in hex. It is called between steps so
	 * a failure shows up near the call that caused it.
	 */
	private static void checkGlError(GL gl) {
		int error = ((GL10) gl).glGetError();
		if (error != GL10.GL_NO_ERROR) {
			throw new RuntimeException("GLError 0x" + Integer.toHexString(error));
		}
	}

	/**
	 * Returns what map.draw returned, or the parent's result on the fallback path. Each
	 * framebuffer path renders the map offscreen and rebinds the default framebuffer before
	 * drawing the texture, because a texture cannot be sampled while it is the bound render
	 * target.
	 */
	@Override
	protected final boolean drawFrame(GL10 gl) {
		// Catches errors left by GL calls made before this frame.
		checkGlError(gl);

		if (!useFramebufferObject) {
			return super.drawFrame(gl);
		} else if (!useGles2Api) {

			// Requires the GL object to implement GL11ExtensionPack, as onSurfaceChanged does on
			// this path.
			GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;

			gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebufferId);
			// map.draw writes into the framebuffer bound just before it. Its result is kept and
			// returned after the copy to the screen.
			boolean rendered = map.draw(false);
			gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

			checkGlError(gl);

			gl.glShadeModel(GL10.GL_SMOOTH);

			gl.glClearColor(240 / 255f, 233 / 255f, 206 / 255f, 1.0f);

			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

			checkGlError(gl);

			// The viewport is the surface size, not the texture size, so the quad fills the
			// screen. The identity matrices keep the vertices in device coordinates from -1 to 1.
			gl.glViewport(0, 0, viewportWidth, viewportHeight);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			checkGlError(gl);

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			// GL_REPLACE draws each texel's colour unchanged.
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			gl.glActiveTexture(GL10.GL_TEXTURE0);
			gl.glFrontFace(GL10.GL_CCW);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

			gl.glScalef(1.0f, 1.0f, 1.0f);
			// vertices.length / 3 gives 6 vertices of 3 floats each.
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

			checkGlError(gl);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			return rendered;
		} else {
			// Render the map into the framebuffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
			boolean rendered = map.draw(false);

			checkGlError(gl);

			// Unbinds before the texture is sampled on screen.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

			// Render the texture to the display

			// Initialize shader program once

			if (!programLinked) {
				// Set before compiling, so the program is built once per context; onSurfaceCreated
				// clears it for a new context.
				programLinked = true;

				int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
				int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);

				programId = GLES20.glCreateProgram();
				GLES20.glAttachShader(programId, vertexShader);
				GLES20.glAttachShader(programId, fragmentShader);
				GLES20.glLinkProgram(programId);
			}

			checkGlError(gl);

			// Viewport and clear use the surface size, so the two triangles cover the whole
			// screen.
			GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
			GLES20.glClearDepthf(1.0f);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			checkGlError(gl);

			// Use the program object

			GLES20.glUseProgram(programId);

			checkGlError(gl);


			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

			// Attribute locations are looked up by name in the shader sources each frame.
			// vTexcoord reads 2 floats per vertex and vPosition reads 3.
			int vTexcoordHandle = GLES20.glGetAttribLocation(programId, "vTexcoord");
			GLES20.glVertexAttribPointer(vTexcoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
			GLES20.glEnableVertexAttribArray(vTexcoordHandle);

			checkGlError(gl);

			// Bind the vertex buffer to vPosition
			int vPositionHandle = GLES20.glGetAttribLocation(programId, "vPosition");
			GLES20.glVertexAttribPointer(vPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

			checkGlError(gl);

			GLES20.glEnableVertexAttribArray(vPositionHandle);

			// Draw two triangles
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6); // activates the bound
															// buffers and renders

			checkGlError(gl);

			// Cleanup

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			// Disables the arrays and the program so later GL code starts without them.
			GLES20.glDisableVertexAttribArray(vTexcoordHandle);
			GLES20.glDisableVertexAttribArray(vPositionHandle);

			GLES20.glUseProgram(0);

			checkGlError(gl);

			return rendered;
		}
	}

	private boolean programLinked;
	private int programId;

	/**
	 * Passes positions through unchanged, since they are already device coordinates, and hands
	 * each texture coordinate on to the fragment shader.
	 */
	static String  vertexShaderSource = "attribute vec4 vPosition;\n"
       + "attribute vec2 vTexcoord;\n"
       + "varying mediump vec2 v_texcoord;\n"
       + "void main() {\n"
       + "  gl_Position = vPosition;\n"
       + "  v_texcoord = vTexcoord;\n"
       + "}\n";
	
	/**
	 * Samples the texture at the interpolated coordinate. The sampler uniform is never set, so it
	 * keeps its default of unit 0, the unit drawFrame activates.
	 */
	static String fragmentShaderSource = "varying mediump vec2 v_texcoord;\n"
      + "uniform sampler2D texture;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(texture, v_texcoord);\n"
      + "\n" + "}\n";
	
	/**
	 * Returns the shader id, or 0 after deleting the shader if compilation failed. It needs a
	 * current GLES20 context.
	 */
	private static int compileShader(int type, String source) {
		int id = GLES20.glCreateShader(type);
		GLES20.glShaderSource(id, source);
		GLES20.glCompileShader(id);

		int[] iCompiled = new int[1];
		GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, iCompiled, 0);
		if (iCompiled[0] == 0) {
			GLES20.glDeleteShader(id);
			id = 0;
		}
		return id;
	}

	/**
	 * Allocates an empty RGBA texture of the given power-of-two size on the GLES20 path. As a side
	 * effect it rebuilds texCoordBuffer from texCoordsAlt, scaled by the map's share of that size,
	 * as the GL10 branch of onSurfaceChanged does. The parameters shadow the fields of the same
	 * names.
	 */
	private int createTexture(int textureWidth, int textureHeight) {
		int[] hTex = new int[1];
		GLES20.glGenTextures(1, hTex, 0);
		int texture = hTex[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, textureWidth, textureHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		// recalculate texture coordinates for non-power-of-two textures

		float wRatio = (float)map.getWidth()/(float)textureWidth;
		float hRatio = (float)map.getHeight()/(float)textureHeight;
		int ntex = texCoordsAlt.length;
		float ctex[] = new float[ntex];
		for(int i = 0; i < ntex; i += 2 ) {
			ctex[i] = texCoordsAlt[i]*wRatio;
			ctex[i+1] = texCoordsAlt[i+1]*hRatio;
		}

		// Texture vertex buffer
		ByteBuffer tbb = ByteBuffer.allocateDirect((ntex) * Float.SIZE / 8);
		tbb.order(ByteOrder.nativeOrder());
		texCoordBuffer = tbb.asFloatBuffer();
		texCoordBuffer.put(ctex);
		texCoordBuffer.position(0);


		return texture;
	}
}
