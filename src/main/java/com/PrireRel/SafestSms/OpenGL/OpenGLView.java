package com.PrireRel.SafestSms.OpenGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** A GLSurfaceView for a message bubble's text; only GLSurfaceView's own members are used. */
public class OpenGLView extends GLSurfaceView
{
	public OpenGLView(Context context)
	{
		super(context);
	}

	/**
	 * Layout inflation calls this constructor, which takes the XML attributes.
	 */
	public OpenGLView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
