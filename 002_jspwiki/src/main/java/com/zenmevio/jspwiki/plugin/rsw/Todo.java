package com.zenmevio.jspwiki.plugin.rsw;

/**
 * Plugin highlighting things that need to be done. Example:  
 * 
 * [{Todo 
 * Make sure that the plugin actually works.
 * }]
 *            
 *            
 * 
 * The plugin itself can also accept some optional parameters:
 * 
 *  - icon=some.gif ( sets the url for the icon )
 *  - cssclass=grey ( css class of the block )
 *  - label=IMPORTANT! ( label for the plugin )
 * 
 *
 */
public class Todo extends Note
{
    public Todo()
    {
        super.setIcon( "images/emblem-note.png" );
        super.setCssClass( "rswTodo" );
        super.setLabel( "TODO: " );
    }

}
