package de.lantero.pdfconv;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

/**
 * this class writes images. for other image formats extend this class and
 * implement saveImage.
 * 
 * 
 */
public abstract class ImageWriter
{
    /**
     * scale found images to this maximum height in pixels
     */
    protected double _maxHeigth = -1;

    /**
     * scale found images to this maximum width in pixels
     */
    protected double _maxWidth = -1;

    /**
     * scale found images by this factor
     */
    protected double _scaleFactor = 1.0;
    
    /**
     * scale jpg files to this quality. best quality 1, worst 0.
     */
    protected float _quality = 0.85f;

    /**
     * @param quality
     *            scale jpg to this quality. best quality 1, worst 0
     */
    public void setQuality( String quality )
    {
        // An unparsable value keeps the previous quality; the range 0 to 1 is not checked here.
        try
        {
            this._quality = Float.parseFloat( quality );
        }
        catch ( NumberFormatException e )
        {
            // ignore it
        }
    }

    /**
     * @param scaleFactor
     *            scale found images by this factor
     */
    public void setScaleFactor( String scaleFactor )
    {
        try
        {
            this._scaleFactor = Double.parseDouble( scaleFactor );
        }
        catch ( NumberFormatException e )
        {
            // ignore it
        }
    }

    /**
     * @param maxHeigth
     *            scale found images to this maximum height in pixels
     */
    public void setMaxHeigth( String maxHeigth )
    {
        // Parsed as an integer, so a value like "300.5" is ignored and the old limit stays; -1
        // means no limit.
        try
        {
            this._maxHeigth = Integer.parseInt( maxHeigth );
        }
        catch ( NumberFormatException e )
        {
            // ignore it
        }
    }

    /**
     * @param maxWidth
     *            scale found images to this maximum width in pixels
     */
    public void setMaxWidht( String maxWidth )
    {
        try
        {
            this._maxWidth = Integer.parseInt( maxWidth );
        }
        catch ( NumberFormatException e )
        {
            // ignore it
        }
    }

    /**
     * writes a Image-File
     * 
     * @param targetImage
     *            the target Image
     * @param targetDir
     *            directory name for the image
     * @param targetName
     *            file name for the image
     */
    public void writeImage( BufferedImage targetImage, String targetDir, String targetName )
    {
        double heigth = targetImage.getHeight();
        double width = targetImage.getWidth();
        boolean flipImage = false;
        AffineTransform at = new AffineTransform();
        
        // Flip vertical 
        double version = Double.parseDouble("1.79");
        if (version > 1.81) {
            System.out.println("flipping image");
            flipImage = true;
            at.scale(1,-1);
            at.translate(0,-targetImage.getHeight());
        }              
              
        // scale it down
        boolean scaleImage = false;
        double scaleFactor = this._scaleFactor;
        // -1 marks an unset limit and 1 a neutral factor; when all three keep these values, no
        // scaling is applied.
        if ( ( -1 != this._maxHeigth ) || ( -1 != this._maxWidth ) || ( 1 != this._scaleFactor ) )
        {
            // scale image down
            if ( ( -1 != this._maxWidth ) && ( this._maxWidth < width ) )
            {
                // Ratio that fits the width, e.g. a limit of 400 on 800 pixels gives 0.5.
                double ratio = this._maxWidth / width;
                // The smallest of the requested factor and the width and height ratios wins, so
                // both limits hold; a factor of 2 with a width ratio of 0.5 becomes 0.5.
                if ( ratio < scaleFactor )
                {
                    scaleFactor = ratio;
                }
                scaleImage = true;
            }
            if ( ( -1 != this._maxHeigth ) && ( this._maxHeigth < heigth ) )
            {
                double ratio = this._maxHeigth / heigth;
                if ( ratio < scaleFactor )
                {
                    scaleFactor = ratio;
                }
                scaleImage = true;
            }
            // A factor other than 1 scales even when no limit is exceeded, so values above 1
            // enlarge the image.
            if ( 1.0 != this._scaleFactor )
            {
                // scale factor
                scaleImage = true;
            }
            at.scale(scaleFactor, scaleFactor);
        }
        if ( flipImage || scaleImage )
        {
            // With null hints the transform uses nearest-neighbour interpolation; filter with a
            // null destination returns a new image.
            AffineTransformOp transformOp = new AffineTransformOp( at, null );
            targetImage = transformOp.filter( targetImage, null );
        }
        // Directory and name are joined without a separator, so targetDir must end with one; the
        // path carries no file ending.
        this.saveImage( targetDir + targetName, targetImage );
    }

    /**
     * save the image as a file
     * 
     * @param pathName
     *            filepath+filename without file ending
     * @param targetImage
     *            the image to save
     * @return true if no error occurred
     */
    protected abstract boolean saveImage( final String pathName, final BufferedImage targetImage );
}
