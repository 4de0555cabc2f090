/*
 * Copies frames from an external OES texture into a caller-supplied GL_TEXTURE_2D by drawing a
 * full-screen quad into an offscreen framebuffer. The constructor creates the external texture,
 * and getSurfaceTexture wraps that texture so a producer can push frames into it. The caller picks
 * the destination with setTextureId or setTextureNewId, optionally calls setOpenGL3, and then
 * calls copyFrameToTexture for each frame with the GL context current. That call lazily builds the
 * framebuffer, the shader program and, on OpenGL ES 3, a vertex array object, and caches them in
 * fields. destoryFBO deletes the framebuffer and drops the external texture's name array.
 */
package com.lanlaza.nexplayerunityplugin;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.lanlaza.nexplayerengine.NexLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class NexTextureProgram {
    public static final String LOG_TAG = "NexTextureProgram|Java";
    /**
     * Holds one name, the GL_TEXTURE_EXTERNAL_OES texture created in prepareTexture, which
     * drawSquare samples and getSurfaceTexture wraps; destoryFBO sets it to null.
     */
    private int[]                    mTextureData;
    /**
     * Caller-owned GL_TEXTURE_2D that initFrameBufferObject sizes and attaches as the
     * framebuffer's color target; it stays 0 until a setter supplies one.
     */
    private int                      mTextureId;
    private int                      mTextureNewId;
    /**
     * The attributes are vec4 but are fed two floats per vertex, so GL fills z with 0 and w with
     * 1; uTexMatrix transforms the quad's texture coordinates before sampling.
     */
    private final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 vPosition;\n" +
                    "attribute vec4 vTexCoord;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  texCoord = (uTexMatrix * vTexCoord).xy;\n" +
                    "  gl_Position = uMVPMatrix * vPosition;\n" +
                    "}";

    /**
     * Uses samplerExternalOES, which needs the GL_OES_EGL_image_external extension line, because
     * the source texture is bound to GL_TEXTURE_EXTERNAL_OES rather than GL_TEXTURE_2D.
     */
    private final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "varying vec2 texCoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(sTexture,texCoord);\n" +
                    "}";

    /**
     * Listed in triangle-strip order, so drawing vertices 0..3 yields triangles (0,1,2) and
     * (1,2,3), which together cover clip space from -1 to 1.
     */
    private static final float FULL_RECTANGLE_COORDS[] = {
            -1f,  1f,   // 0 top left
            1f,  1f,   // 1 top right
            -1f, -1f,   // 2 bottom left
            1f, -1f,   // 3 bottom right
    };

    /**
     * Paired by index with the positions: the top edge (y = 1) gets t = 0 and the bottom edge (y =
     * -1) gets t = 1, so before uTexMatrix is applied, rows run opposite to GL's usual
     * bottom-origin t.
     */
    private static final float FULL_RECTANGLE_TEX_COORDS[] = {
            0.0f, 0.0f,     // 0 top left
            1.0f, 0.0f,     // 1 top right
            0.0f, 1.0f,     // 2 bottom left
            1.0f, 1.0f      // 3 bottom right
    };

    private FloatBuffer  mVertexArray;
    private FloatBuffer  mTexCoordArray;

    /**
     * 0 means the shader program has not been built yet; copyFrameToTexture builds it on first use
     * and keeps it.
     */
    private int hProgram;
    /**
     * null means no framebuffer exists; otherwise it holds one name, recreated each time
     * initFrameBufferObject runs.
     */
    private int fbo[] = null;
    /**
     * Cleared by the constructor and both texture setters, so the next copyFrameToTexture rebuilds
     * the framebuffer around the current target texture.
     */
    private boolean mInitFrameBufferObject;

    /**
     * -1 means no vertex array object exists yet; only initVertexArray replaces it.
     */
    private int m_iVertexArrayObject = -1;
    private boolean mIsOpenGL3 = false;

    public NexTextureProgram()
    {
        mInitFrameBufferObject = false;
        init();
    }

    /**
     * Clearing the flag makes the next copyFrameToTexture reallocate and reattach this texture.
     */
    public void setTextureId(int textureId)
    {
        NexLog.e(LOG_TAG, "setTextureId:" + textureId);
        mInitFrameBufferObject = false;
        mTextureId = textureId;
    }

    /**
     * A zero id still forces a framebuffer rebuild but leaves the current target texture
     * unchanged; a non-zero id replaces it.
     */
    public void setTextureNewId(int textureNewId)
    {
        NexLog.e(LOG_TAG, "setTextureNewId:" + textureNewId);
        mInitFrameBufferObject = false;
        mTextureNewId = textureNewId;
        if(textureNewId != 0) {
            mTextureId = textureNewId;
        }
    }

    /**
     * setupTextureID runs last, so both texture ids start at 0 until a setter is called.
     */
    private void init()
    {
        setupVertexBuffer();
        prepareTexture();
        setupTextureID();
    }

    private void setupVertexBuffer()
    {
        NexLog.e(LOG_TAG, "setupVertexBuffer  ");

        // GL reads client-side arrays only from direct buffers in native byte order; 8 floats
        // times 4 bytes gives 32 bytes.
        mVertexArray = ByteBuffer.allocateDirect(FULL_RECTANGLE_COORDS.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 after the put, because GL reads from the buffer's current position.
        mVertexArray.put(FULL_RECTANGLE_COORDS).position(0);

        mTexCoordArray = ByteBuffer.allocateDirect(FULL_RECTANGLE_TEX_COORDS.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordArray.put(FULL_RECTANGLE_TEX_COORDS).position(0);
    }

    private void prepareTexture()
    {
        NexLog.e(LOG_TAG, "prepareTexture  ");

        mTextureData  = new int[1];

        // Needs a current GL context; the name created here is the one getSurfaceTexture hands
        // out.
        GLES20.glGenTextures(1, mTextureData, 0);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureData[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        // Nearest filtering plus clamp-to-edge wrapping; external textures accept only
        // clamp-to-edge wrap modes.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        // This clear uses whatever clear color was already set; the opaque black set next applies
        // to later clears, such as the one at the top of drawSquare.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

    }

    private void setupTextureID()
    {
        mTextureId = 0;
        mTextureNewId = 0;
    }

    /**
     * Depth writes are off and the framebuffer built below has only a color attachment, so drawing
     * changes color alone; with culling and blending off, both strip triangles write opaque
     * texels.
     */
    private void setDefaultGraphicState()
    {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
    }

    private void initFrameBufferObject(int nVideoWidth, int nVideoHeight)
    {
        setDefaultGraphicState();

        // Any earlier framebuffer is deleted before a fresh name is generated, so repeated
        // rebuilds after setter calls do not pile up framebuffers.
        if(fbo == null) {
            fbo = new int[1];
        }else{
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            fbo = new int[1];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        checkGlError("renderFrame | initFrameBufferObject | glBindTexture");
        // Passing null allocates uninitialised RGBA storage at the video size and replaces the
        // texture's earlier storage; for example, 1920x1080 needs 1920*1080*4 = 8,294,400 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, nVideoWidth, nVideoHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("renderFrame | initFrameBufferObject | glTexImage2D");
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, fbo, 0);
        checkGlError("renderFrame | initFrameBufferObject | glGenFramebuffers");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");
        // Attaches level 0 of the target texture as color attachment 0, so anything drawn while
        // this framebuffer is bound lands in that texture.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTextureId, 0);
        checkGlError("renderFrame | initFrameBufferObject | glFramebufferTexture2D");
        // Unbinds so later rendering goes to the default framebuffer until copyFrameToTexture
        // binds this one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("renderFrame | initFrameBufferObject | glBindFramebuffer");

        mInitFrameBufferObject = true;
    }

    /**
     * A failed compile logs the info log and leaves that stage as 0, while a failed link deletes
     * the program and returns 0, which copyFrameToTexture turns into a RuntimeException.
     */
    private int loadShader(String vertexShader, String fragmentShader)
    {
        int vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        checkGlError("renderFrame | glCreateShader type=35633");// GL_VERTEX_SHADER
        GLES20.glShaderSource(vs, vertexShader);
        GLES20.glCompileShader(vs);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(vs, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not compile vshader");
            NexLog.e(LOG_TAG, " " + GLES20.glGetShaderInfoLog(vs));
            GLES20.glDeleteShader(vs);
            vs = 0;
        }

        int fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        checkGlError("renderFrame | glCreateShader type=35632");// GLES20.GL_FRAGMENT_SHADER
        GLES20.glShaderSource(fs, fragmentShader);
        GLES20.glCompileShader(fs);
        GLES20.glGetShaderiv(fs, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not compile fshader");
            NexLog.d(LOG_TAG, " " + GLES20.glGetShaderInfoLog(fs));
            GLES20.glDeleteShader(fs);
            fs = 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("renderFrame | glCreateProgram");
        if (program == 0) {
            NexLog.e(LOG_TAG, "renderFrame | Could not create program");
        }
        GLES20.glAttachShader(program, vs);
        checkGlError("renderFrame | glAttachVShader");
        GLES20.glAttachShader(program, fs);
        checkGlError("renderFrame | glAttachFShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus,
                0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            NexLog.e(LOG_TAG, "renderFrame | Could not link program: ");
            NexLog.e(LOG_TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * Needs an ES 3 context and a linked hProgram, since the attribute locations come from it. It
     * uploads both arrays into two buffer objects and records the layout in a vertex array object,
     * so drawSquare only binds that object each frame; offset 0 in glVertexAttribPointer is
     * relative to the buffer bound just before it.
     */
    private void initVertexArray()
    {
        int iPHandle = GLES20.glGetAttribLocation(hProgram, "vPosition");
        checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition");
        int iTCHandle = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
        checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");

        IntBuffer myIntBuffer = IntBuffer.allocate(1);
        GLES30.glGenVertexArrays(1, myIntBuffer);
        m_iVertexArrayObject = myIntBuffer.get(0);
        GLES30.glBindVertexArray(m_iVertexArrayObject);

        IntBuffer myIntBufferBuffer = IntBuffer.allocate(2);
        GLES30.glGenBuffers(2, myIntBufferBuffer);
        int[] uBuffers = new int[2];
        uBuffers[0] = myIntBufferBuffer.get(0);
        uBuffers[1] = myIntBufferBuffer.get(1);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, uBuffers[0]);
        // Copies 8 floats * 4 bytes = 32 bytes from the direct buffer, starting at the position
        // setupVertexBuffer left at 0.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, FULL_RECTANGLE_COORDS.length * 4, mVertexArray, GLES30.GL_STATIC_DRAW);
        GLES30.glVertexAttribPointer(iPHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(iPHandle);

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, uBuffers[1]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, FULL_RECTANGLE_TEX_COORDS.length * 4, mTexCoordArray, GLES30.GL_STATIC_DRAW);
        GLES30.glVertexAttribPointer(iTCHandle, 2, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(iTCHandle);
    }

    /**
     * Draws into whatever framebuffer is bound and samples the external texture through unit 0.
     * Both matrices must hold at least 16 floats in column-major order, since transpose is false.
     */
    private void drawSquare(float[] mtx, float[] texMatrix)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(hProgram);

        // With no array buffer bound, the ES 2 path's FloatBuffer pointers are read as client
        // memory rather than as offsets into a buffer object.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ARRAY_BUFFER");
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        checkGlError("renderFrame | drawSquare | glBindBuffer|GL_ELEMENT_ARRAY_BUFFER");

        int iTHandle = GLES20.glGetUniformLocation(hProgram, "sTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("renderFrame | drawSquare | glActiveTexture0");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureData[0]);
        checkGlError("renderFrame | drawSquare | glBindTexture");
        GLES20.glUniform1i(iTHandle, 0);
        checkGlError("renderFrame | drawSquare | glUniform1i");

        // Without a vertex array object, the attribute pointers are set on every draw; the stride
        // of 2 * 4 = 8 bytes steps over one x,y pair per vertex.
        if(mIsOpenGL3 == false) {
            int iPHandle = GLES20.glGetAttribLocation(hProgram, "vPosition");
            checkGlError("renderFrame | drawSquare | glGetAttribLocation | vPosition");
            int iTCHandle = GLES20.glGetAttribLocation(hProgram, "vTexCoord");
            checkGlError("renderFrame | drawSquare | glGetAttribLocation | vTexCoord");

            GLES20.glVertexAttribPointer(iPHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mVertexArray);
            checkGlError("renderFrame | drawSquare | glVertexAttribPointer|vertex");

            GLES20.glVertexAttribPointer(iTCHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, mTexCoordArray);
            checkGlError("renderFrame | drawSquare | glVertexAttribPointer|tex");

            GLES20.glEnableVertexAttribArray(iPHandle);
            checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|ph");
            GLES20.glEnableVertexAttribArray(iTCHandle);
            checkGlError("renderFrame | drawSquare | glEnableVertexAttribArray|tch");
        }else {
            GLES30.glBindVertexArray(m_iVertexArrayObject);
        }

        int iMatrixHandle = GLES20.glGetUniformLocation(hProgram, "uMVPMatrix");
        checkGlError("renderFrame | drawSquare | glGetUniformLocation|mvpMatr");
        int iTextureMtxHandle = GLES20.glGetUniformLocation(hProgram, "uTexMatrix");
        checkGlError("renderFrame | drawSquare | glGetUniformLocation|txMatr");

        GLES20.glUniformMatrix4fv(iMatrixHandle, 1, false, mtx, 0);
        checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|mvpMatr");

        GLES20.glUniformMatrix4fv(iTextureMtxHandle, 1, false, texMatrix, 0);
        checkGlError("renderFrame | drawSquare | glUniformMatrix4fv|texMatrix");

        // The four strip vertices produce the two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("renderFrame | drawSquare | glDrawArrays");

        // Unbinding keeps later GL calls from other code from changing this vertex array object.
        if(mIsOpenGL3){
            GLES30.glBindVertexArray(0);
        }
    }

    /**
     * Reads one pending error flag; when there is none it logs the operation at debug level, so
     * every checked call writes a log line.
     */
    private void checkGlError(String op)
    {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            NexLog.e(LOG_TAG, op + ": glError 0x" + Integer.toHexString(error));
        }else{
            NexLog.d(LOG_TAG, op);
        }
    }

    /**
     * Each call builds a new SurfaceTexture over the same external texture, and the frames it
     * receives become what drawSquare samples.
     */
    public SurfaceTexture getSurfaceTexture()
    {
        if(mTextureData.length > 0){
            return new SurfaceTexture(mTextureData[0]);
        }
        return null;
    }

    /**
     * mtx and texMatrix go to the shader uniforms; the width and height set the viewport and, when
     * the framebuffer is rebuilt, the target texture's storage.
     */
    public void copyFrameToTexture(float[] mtx, float[] texMatrix, int nVideoWidth, int nVideoHeight)
    {
        // The framebuffer is rebuilt only after construction or a setter call, not on a size
        // change; a new size alone changes just the viewport.
        if(mInitFrameBufferObject == false){
            initFrameBufferObject(nVideoWidth, nVideoHeight);
        }

        // Returns early once destoryFBO has nulled the framebuffer while the ready flag is still
        // set.
        if(fbo == null){
            return;
        }

        if(hProgram == 0){
            hProgram = loadShader(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
            if (hProgram == 0) {
                throw new RuntimeException("Unable to create program");
            }

            NexLog.e(LOG_TAG, "copyFrameToTexture IsOpenGL3:" + mIsOpenGL3);

            // The vertex array object is built only alongside the first program load, so
            // setOpenGL3(true) must come before the first copy for the ES 3 path to have one.
            if(m_iVertexArrayObject == -1 && mIsOpenGL3 == true){
                initVertexArray();
            }
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        checkGlError("renderFrame | glBindFramebuffer|GL_FRAMEBUFFER");
        GLES20.glViewport(0, 0, nVideoWidth, nVideoHeight);
        drawSquare(mtx, texMatrix);

        // Resets the program, the external texture binding and the framebuffer to 0, so the
        // caller's next rendering starts from default bindings.
        GLES20.glUseProgram(0);
        checkGlError("renderFrame | glUseProgram(0)");
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        checkGlError("renderFrame | glBindTexture | GL_TEXTURE_EXTERNAL_OES");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("renderFrame | glBindFramebuffer | GL_FRAMEBUFFER");
    }

    /**
     * Only the framebuffer is deleted from GL here; the external and target textures are not.
     */
    public void destoryFBO(){
        if(fbo != null) {
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            fbo = null;
        }

        if(mTextureData != null){
            mTextureData = null;
        }
    }

    /**
     * Read when the program is first built and on every drawSquare call.
     */
    public void setOpenGL3(boolean isOpenGL3){
        mIsOpenGL3 = isOpenGL3;
    }
}
