/*
 * Builds an HTML thumbnail table for one image directory on disk, as a wiki plugin. execute copies
 * the plugin parameters into instance fields and requires imageDir. createGallery then resolves
 * the directory from the servlet context and asks ImageGallery for its images, thumbnail sizes and
 * description. It writes one cell per image, with a preview link and small icon links. The two
 * methods share settings only through these fields, and several fields keep earlier values when
 * their parameter is absent. With debug set to "true", a block of path details and ImageGallery
 * messages follows, plus a button that toggles it.
 */
package com.zenmevio.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.zenmevio.gallery.ImageGallery;
import com.zenmevio.gallery.ImageInfo;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class LazyGallery implements WikiPlugin {       
      private static final long serialVersionUID = 1L;        
      private static final String DEFAULT_DIR = "/images";
      
      /**
       * Prepended to imageDir when building the image directory path. Both are concatenated as
       * they are, so each must carry its own leading separator.
       */
      private String imageRootDir = DEFAULT_DIR;
      private int thumbsPerRow = 6;
      /**
       * debug and lightbox are compared with equals("true"), so only that exact lowercase text
       * switches them on.
       */
      private String debug = "false";
      private String lightbox = "false";
      /**
       * File names of the icons, which are resolved against iconDir under the context path.
       */
      private String exifIcon = "exif.png";
      private String printIcon = "print.png";
      private String caption;
      
      private String imageDir;
      private String iconDir = "images";    
      
      private static final String IMAGE_ROOT_DIR = "imageRootDir";
      private static final String THUMBS_PER_ROW = "thumbsPerRow";
      private static final String DEBUG = "debug";
      private static final String IMAGE_DIR = "imageDir";
      private static final String ICON_DIR = "iconDir";
      
      private static final String PARAM_BODY = "_body";
      
      private static final String TRUE = "true";
      
      /* 
       * Expected parameters
       * <table>
       * <tr><td>imageRootDir</td><td>Image root directory (optional,
       * default: /images)</td></tr>
       * <tr><td>thumbsPerRow</td><td>How many thumbnails per line (optional,
       * default: 6)</td></tr>
       * <tr><td>debug</td><td>Turn debug output on (optional, default:
       * false)</td></tr>
       * <tr><td>imageDir</td><td>Directory under imageRootDir where the 
       * images reside.</td></tr>
       * </table>
       */
      public String execute(WikiContext context, Map params) 
      throws PluginException {
            
            if(params.get(IMAGE_ROOT_DIR) != null) {
                  this.setImageRootDir((String)params.get(IMAGE_ROOT_DIR));
            }
            
            if(params.get(THUMBS_PER_ROW) != null) {
                  // The value is parsed with new Integer, so a non-numeric thumbsPerRow throws
                  // NumberFormatException rather than a PluginException. The result is unboxed for
                  // setThumbsPerRow.
                  this.setThumbsPerRow(new Integer((String)params.get(THUMBS_PER_ROW)));
            }
            
            // Lightbox mode is set on every call, whatever the parameters say.
            this.setLightbox(TRUE);
            
            if(params.get(DEBUG) != null) {
                  this.setDebug((String) params.get(DEBUG));
            }
            
            if(params.get(IMAGE_DIR) != null) {
                  this.setImageDir((String)params.get(IMAGE_DIR));
            } else {
                  throw new PluginException("missing " + IMAGE_DIR + " which is required!");
            }
            
            if(params.get(ICON_DIR) != null) {
                  this.setIconDir((String)params.get(ICON_DIR));
            } else {
                  // Without iconDir, the icons come from the current template's images folder, a
                  // path relative to the context path. For example, a template named default gives
                  // templates/default/images.
                  this.setIconDir("templates/" + context.getTemplate() + "/images");
            }
            
            if(params.get(PARAM_BODY) != null) {
                  // The plugin body is rendered as wiki markup and used as the caption. Without a
                  // body, createGallery falls back to the directory description from ImageGallery,
                  // but only while caption is still null.
                  this.setCaption(context.getEngine().textToHTML(context,((String) params.get(PARAM_BODY))));
            }
                                          
            HttpServletRequest request = context.getHttpRequest();
                     
            return(this.createGallery(request));
      }
      
      private String createGallery(HttpServletRequest request) { 
            StringBuffer gallery = new StringBuffer("");
            
            // Without an HTTP request nothing is rendered, and the empty string is returned.
            if(request != null) {
                  String cpath = request.getContextPath() + "/";
                  String imageContext;
                  String servletPath = "";
                  // With a documentRoot init parameter, disk paths start from that value and image
                  // URLs are rooted at the server root. Otherwise the disk path comes from the
                  // real path of the servlet, and image URLs are prefixed with the context path.
                  if(request.getSession().getServletContext().getInitParameter("documentRoot") != null) {
                        servletPath = request.getSession().getServletContext().
                        getInitParameter("documentRoot");
                        imageContext = "/"; 
                  } else {
                        servletPath = request.getSession().getServletContext().
                              getRealPath(request.getServletPath());
                        imageContext = cpath;
                  }
                  
                  // Builds the directory on disk by cutting the base path at its last separator of
                  // either kind, then appending imageRootDir and imageDir. Example: the real path
                  // /srv/wiki/Wiki.jsp becomes /srv/wiki, and with imageRootDir /images and
                  // imageDir /trips the result is /srv/wiki/images/trips.
                  StringBuffer sbImageDir = new StringBuffer();
                  // real paths may use backslashes, e.g. on Windows
                  sbImageDir.append(servletPath.substring(0,
                        Math.max(servletPath.lastIndexOf("/"), servletPath.lastIndexOf("\\")))); 
                  sbImageDir.append(this.getImageRootDir()); 
                  sbImageDir.append(this.getImageDir());
                  
                  if(this.getIconDir() == null)
                        this.setIconDir(DEFAULT_DIR);
                  
                  // The icon directory is entity-escaped because it is written into src
                  // attributes.
                  String iconDir = TextUtil.replaceEntities(this.getIconDir());
                  
                  // ImageGallery receives the directory and the row width, and supplies the
                  // images, thumbnail size, URLs, description and messages used below.
                  ImageGallery ig = new ImageGallery(sbImageDir.toString(), getThumbsPerRow());
                  
                  if(this.getCaption() == null)
                        this.setCaption(ig.getDescription());
                  
                  
                  gallery.append("<div class=\"lazygallery\">");
                  gallery.append("\n<table style=\"text-align: center;\">");
                  
                  // i is the 1-based position of the next cell in the current row. A row opens
                  // when i is 1 and closes once i passes thumbsPerRow. Cells follow the iteration
                  // order of the map returned by getImages.
                  int i = 1;
                  for(ImageInfo image : ig.getImages().values()) {
                        if(i == 1)
                              gallery.append("\n<tr>");
                        
                        // An entry without a file still takes a cell, left blank, so the row count
                        // stays the same.
                        if(image.getFile() != null) {                       
                             
                              gallery.append("<td><a href=\"");
                              
                              if(this.getLightbox().equals(TRUE)) {
                                    // The rel value groups every image of this directory into one
                                    // lightbox set, with the directory name entity-escaped for the
                                    // attribute.
                                    gallery.append(imageContext + image.getPreviewInfo().getUrl()
                                          + "\" rel=\"lightbox[" + TextUtil.replaceEntities(this.getImageDir()) + "]");
                              } else {
                                    // Non-lightbox links go through preview.jsp with the preview
                                    // URL as extra path. Under context /wiki this gives
                                    // /wiki/preview.jsp/wiki/ followed by the preview URL.
                                    gallery.append(imageContext + "preview.jsp" 
                                          + imageContext
                                          + image.getPreviewInfo().getUrl());
                              }
                              
                              gallery.append("\"><img src=\"" 
                                    + imageContext + ig.getThumbnailFileURL(image) +  "\" "
                                    + "alt=\"" + image.getFilename() + "\" ");                         
                              
                              gallery.append("title=\"" + image.getFilename() + "\" ");                  
                              
                              gallery.append("width=\"" + ig.getThumbnailX() + "\" "
                                    + "height=\"" + ig.getThumbnailY() + "\"/></a>"); 
                                                                                    
                              // Below the thumbnail, the print icon links to the full image file.
                              // An exif icon, linking to the preview URL with .exif appended, is
                              // added only for images that carry EXIF data.
                              gallery.append("\n<div class=\"LGicons\">");
                              
                              gallery.append("<a href=\"" + imageContext + ig.getImageFileURL(image)
                                    + "\">");
                              // Icons always resolve under the context path, even when image URLs
                              // are rooted at the document root.
                              gallery.append("<img src=\"" + cpath + iconDir +
                                    "/" + this.getPrintIcon() + "\" alt=\"hi-res\"/></a>");
                              
                              if(image.isExifPresent()) {
                                    gallery.append("<a href=\"" + imageContext + ig.getPreviewFileURL(image)
                                          + ".exif\">");
                                    gallery.append("<img src=\"" + cpath + iconDir +
                                          "/" + this.getExifIcon() + "\" alt=\"exif\"/></a>");
                              }
                              
                              gallery.append("</div></td>");                            
                        } else {
                              gallery.append("<td>&nbsp;</td>");
                        }
                        
                        i++;
                        // Example: with 3 per row and 7 images, rows close after the 3rd and 6th
                        // cells, and the 7th cell opens a third row. A thumbsPerRow of 0 or less
                        // closes a row after every cell.
                        if(i > this.getThumbsPerRow()) {
                              gallery.append("</tr>");
                              i = 1;
                        }            
                  }
                  
                  gallery.append("</table>");
                  
                  // The caption is appended without escaping, after the table and inside the outer
                  // div.
                  gallery.append("\n" + this.getCaption());
                  
                  gallery.append("\n</div>");
                  
                  if(this.getDebug().equals(TRUE)) {
                        gallery.append("\n<div id=\"debug\">");
                        gallery.append("\nServletContext path:" + cpath + "<br/>");
                        // Debug values come from the request and from file paths, so each is
                        // entity-escaped. String.valueOf prints a null value as the text null.
                        gallery.append("\nServer real path: " + TextUtil.replaceEntities(servletPath) + "<br/>");
                        gallery.append("\nServlet Path: " + TextUtil.replaceEntities(String.valueOf(request.getServletPath())) + "<br/>");
                        gallery.append("\nExtra path info: " + TextUtil.replaceEntities(String.valueOf(request.getPathInfo())) + "<br/>");
                        gallery.append("\nRequest parameter: " +
                              TextUtil.replaceEntities(String.valueOf(request.getParameter(IMAGE_DIR))) + "<br/>");
                        gallery.append("\nFull path to images: " + TextUtil.replaceEntities(sbImageDir.toString()) + "<br/>");
                        // The URL path is the part of the full path from the last occurrence of
                        // imageRootDir onward.
                        gallery.append("\nURL path to images: /" + TextUtil.replaceEntities(sbImageDir.toString().substring(sbImageDir.toString().
                              lastIndexOf(this.getImageRootDir())))
                              + "<br/>");
                        gallery.append("\nMessages from ImageGallery:<br/>");
                        for(String s : ig.getMessages())
                              gallery.append("\n&nbsp;" + s + "<br/>");
                        gallery.append("\n</div>");
                        
                        // button that toggles the visibility of the debug info
                        gallery.append("\n<div id=\"debugIcon\">");
                        // The form's action runs toggleVisibility with the id of the debug div, a
                        // script function the page must provide.
                        gallery.append("\n<form action=\"javascript:toggleVisibility('debug')\">");
                        gallery.append("\n<input type=\"image\" src=\"" +
                              cpath + iconDir + "/bug.png\" alt=\"debug\"/>");
                        gallery.append("\n</form>");
                        gallery.append("\n</div>");
                  }   
            }
                      
            return gallery.toString();
      }
      
      public String getImageRootDir() {
            return imageRootDir;
      }
      public void setImageRootDir(String imageRootDir) {
            this.imageRootDir = imageRootDir;
      }
      public int getThumbsPerRow() {
            return thumbsPerRow;
      }
      public void setThumbsPerRow(int thumbsPerRow) {
            this.thumbsPerRow = thumbsPerRow;
      }
      public String getDebug() {
            return debug;
      }
      public void setDebug(String debug) {
            this.debug = debug;
      }

      public String getLightbox() {
            return lightbox;
      }

      public void setLightbox(String lightbox) {
            this.lightbox = lightbox;
      }

      public String getImageDir() {
            return imageDir;
      }

      public void setImageDir(String imageDir) {
            this.imageDir = imageDir;
      }

      public String getIconDir() {
            return iconDir;
      }

      public void setIconDir(String iconDir) {
            this.iconDir = iconDir;
      }
      
      public String getExifIcon() {
            return exifIcon;
      }
      public void setExifIcon(String exifIcon) {
            this.exifIcon = exifIcon;
      }
      public String getPrintIcon() {
            return printIcon;
      }
      public void setPrintIcon(String printIcon) {
            this.printIcon = printIcon;
      }

    public String getCaption()
    {
        return caption;
    }
    
    public void setCaption( String caption )
    {
        this.caption = caption;
    } 
      
}
