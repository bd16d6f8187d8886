package com.zenmevio.jspwiki.plugin.rsw;

/**
 * Plugin highlighting noteworthy blocks of content. Example:  
 * 
 * [{Tip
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
public class Tip extends Note
{
    public Tip()
    {
        super.setIcon( "images/emblem-certified.png" );
        super.setCssClass( "rswTip" );
        super.setLabel( "TIP: " );   
    }

}
