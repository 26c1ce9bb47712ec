package com.norrelia.mytrails.render;

/**
 * State of one render pass, handed to the track types; cancelled stops their loops early.
 */
public class RenderContext {
    public boolean cancelled;
}
