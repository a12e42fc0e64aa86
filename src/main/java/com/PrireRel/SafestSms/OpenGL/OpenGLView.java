package com.PrireRel.SafestSms.OpenGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** A GLSurfaceView that renders a message bubble's text. */
public class OpenGLView extends GLSurfaceView
{
	public OpenGLView(Context context)
	{
		super(context);
		throw new UnsupportedOperationException("issue 8: set up the renderer that draws the text");
	}

	public OpenGLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		throw new UnsupportedOperationException("issue 8: set up the renderer that draws the text");
	}
}
