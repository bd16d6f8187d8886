package com.zenmevio.jspwiki.plugin.rsw;

/**
 * Plugin highlighting noteworthy blocks of content. Example:  
 * 
 * [{Process 
 * Remember to keep the console output easy to read. Extra spaces and 
 * carriage returns make output impossible to read from the command line.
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
public class Process extends Note
{
    public Process()
    {
        super.setCssClass( "rswProcess" );
        super.setIcon( "images/gnome-fs-executable.png" );
        super.setLabel( "PROCESS: " );
    }

}
