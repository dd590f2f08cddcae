/*
 * Places child views at geographic positions and draws a labelled latitude and longitude grid
 * behind them. onLayout averages the coordinates of every child not tagged "arrow" to find a
 * centroid and measures how far those children spread. It then picks a grid density, snaps the
 * covered span up to a fixed cell size, widens that span until children fit inside the padding,
 * and positions each child. onDraw reads the span, grid count and precision indices that onLayout
 * stores in fields, draws the grid and its labels, joins consecutive children of the same group
 * with lines and prints height offsets. A child tagged "arrow" is not mapped itself but is placed
 * above the child that follows it.
 */
package com.belvaren.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.obvavik.utils.Logger;
import com.belvaren.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is a viewgroup specialised in displaying locations on a map relative to others
 */
public class TyphoonMapLayout extends ViewGroup {


    private static final String TAG = TyphoonMapLayout.class.getName();

    public TyphoonMapLayout(Context context) {
        super(context);

        initPaints();
    }

    public TyphoonMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public TyphoonMapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    // custom ViewGroup.LayoutParams subclass
    public static class MapLayoutParams extends ViewGroup.LayoutParams {

        /**
         * Sentinel for heightOffset; heightOffset starts at this value, so a child shows no height
         * label until a caller sets one.
         */
        public static final int NO_VALUE = -1;

        /**
         * Degrees used by onLayout to position the child; they stay 0 when the params are built
         * from XML attributes or copied from plain LayoutParams.
         */
        public float lon;
        public float lat;
        /**
         * Consecutive children sharing this value are joined by a line, and a change of value
         * starts a new route with no joining segment; it defaults to 0, so all children are joined
         * unless groups are set.
         */
        public int group;
        public int reserved;
        public int heightOffset = -1;

        public MapLayoutParams(Context c, AttributeSet attrs) {
            super(c,attrs);
        }

        public MapLayoutParams(Context context, AttributeSet attrs, float lon, float lat) {
            super(context, attrs);
            this.lon = lon;
            this.lat = lat;
        }

        public MapLayoutParams(int width, int height, float lon, float lat) {
            super(width, height);

            this.lon = lon;
            this.lat = lat;
        }

        /**
         * Copies only width and height from the source; lat and lon stay 0, so converted params
         * place the child at 0,0.
         */
        public MapLayoutParams(LayoutParams source) {
            super(source);
        }
    }


    /**
     * Its stroke settings are changed partway through each draw, which is why onDraw sets them
     * again at its start.
     */
    private final Paint gridPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final Paint heightLabelPaint = new Paint();

    /** Number of squares for each axis across the map **/
    private int gridLines = 0;

    /**
     * Mean position of the mapped children, set in onLayout; it maps to the view's centre before
     * the diffX and diffPixelY shifts.
     */
    private float centroidLon = 0;
    private float centroidLat = 0;

    /**
     * After onLayout these hold the full snapped span in degrees covered by the view, which is
     * twice the largest distance from the centroid rounded up to a grid step, not the raw
     * half-distance measured first.
     */
    private float furthestLat = 0;
    private float furthestLon = 0;

    /**
     * Largest latitude or longitude difference between any two mapped children after longitude
     * wrap; it only chooses gridLines.
     */
    private float furthestDegrees = 0;

    /**
     * In density-independent pixels; onLayout multiplies it by the display density.
     */
    private static int padding = 74;
    /**
     * Pixels per degree: the view height or width divided by the snapped span.
     */
    private float latScale;
    private float lonScale;

    /**
     * Candidate degree sizes of one grid cell, smallest to largest; calcFurthestOnGrid stores the
     * chosen index, and indices above 2 (1 degree or more) give whole-number labels.
     */
    private static final float resolutions[] = new float[]{0.001f, 0.01f, 0.1f, 1, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};

    /**
     * Multipliers for rounding the lower grid edge: index 0 rounds to thousandths and index 1 to
     * hundredths, while every other precision index rounds to whole degrees because the lookup
     * only runs for indices below 2.
     */
    private static final float precisions[] = new float[]{1000,100,10};


    /**
     * Stay -1 until calcFurthestOnGrid runs during onLayout.
     */
    private int latPrecisionIndex = -1;
    private int lonPrecisionIndex = -1;





    /**
     * Setup paints
     */
    private void initPaints(){

        // Sizes are multiplied by scaledDensity, so 15 and 12 act as sp and follow the user's font
        // scale; both font files are loaded from the app assets on every construction.
        this.labelPaint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        this.labelPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),"fonts/Roboto-Light.ttf"));
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(Color.parseColor("#FF022C42"));

        this.heightLabelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        this.heightLabelPaint.setTypeface(Typeface.createFromAsset(getResources().getAssets(),"fonts/Roboto-Bold.ttf"));
        this.heightLabelPaint.setAntiAlias(true);
        this.heightLabelPaint.setColor(Color.parseColor("#FF022C42"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured here because onLayout reads their measured sizes to centre them on
        // their coordinates and to size the fit checks.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getSuggestedMinimumWidth();
        int measuredHeight = getSuggestedMinimumHeight();




        // The view's own size is its suggested minimum resolved against each spec: an exact spec
        // gives the spec size, while AT_MOST keeps the minimum, so wrap_content yields only the
        // suggested minimum.
        measuredWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
        measuredHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params place a child at latitude 0, longitude 0, in group 0.
        return new MapLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f, 0.0f);
    }

    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);

        canvas.drawColor(getResources().getColor(R.color.marlin_background));

        // Reset on every draw because the connecting-line section below leaves this paint white,
        // 5dp wide and partly transparent.
        this.gridPaint.setAntiAlias(true);
        this.gridPaint.setColor(Color.BLACK);
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeWidth(1f);


        /** Draw grid **/
        float w = this.getWidth();
        float h = this.getHeight();

        // Each axis has gridLines+1 equal cells; e.g. a 400px width with 3 grid lines gives 100px
        // columns.
        float columnWidth = w/(gridLines+1);
        float columnHeight = h/(gridLines+1);

        float density = getResources().getDisplayMetrics().density;


        float precision = 1;

        // Only precision indices 0 and 1 select 1000 or 100; e.g. index 0 makes precision 1000.
        if(latPrecisionIndex < (precisions.length - 1)){
            precision = precisions[latPrecisionIndex];
        }

        // Lower edge of the covered latitude range, rounded down at the chosen precision; e.g.
        // centroid 51.23 with span 4 and precision 1 gives floor(49.23) = 49.
        float latRounded = (float) (Math.floor((centroidLat - (furthestLat / 2)) * precision) / precision);



        precision = 1;

        if(lonPrecisionIndex < (precisions.length - 1)){
            precision = precisions[lonPrecisionIndex];
        }

        float lonRounded = (float) (Math.floor((centroidLon - ((furthestLon) / 2)) * precision) / precision);



        // Degrees per grid cell; e.g. a 4 degree span with 3 grid lines gives 1 degree per cell.
        float oX = furthestLon/(gridLines+1);
        float oY = furthestLat/(gridLines+1);

        String lat, lon;

        // Labels start one cell above the rounded lower edge, which is the latitude that onLayout
        // places at the bottom edge.
        float calcLat = latRounded+ oY;


        Rect rect = new Rect();

        /** Get height of label **/
        String label = "0";
        labelPaint.getTextBounds(label, 0, label.length(), rect);
        // Pixel height of a digit, used to push labels below their line.
        int baseYOffset = rect.bottom - rect.top;

        Logger.info("LT2", "latRounded "+calcLat+" lon "+lonRounded+" oX "+oX+" furthestLat:"+furthestLat+" furthestLon:"+furthestLon+" precision:"+precision+" "+gridLines+" lines");


        // Runs gridLines+1 times, drawing one vertical and one horizontal line per pass at i cells
        // from the left and top, so the last pass lands on the right and bottom edges.
        for(int i = 1; i < gridLines+2; i++){

            // Working in whole milli-degrees lets the repeated cell steps add as integers.
            int roundedLatMilli = (int) (oY * 1000);
            int roundLatInW = (int) (calcLat*1000);

            //calculate milli degree value
            //Scale value by number of gridlines
            //Reverse so that the first line is the same as the calculated pixel position
            int finalLatMilli = roundLatInW + (roundedLatMilli*(gridLines+2))-((roundedLatMilli)*i)-90000;

            // Longitude labels rise left to right from the rounded left edge by one cell per line;
            // e.g. a left edge of 10 with 1 degree cells gives 11000 milli-degrees at i=1.
            int roundedLonMilli = (int) (oX * 1000);
            int roundLonInW = (int) (lonRounded*1000);

            int finalLonMilli = (roundLonInW) + (roundedLonMilli*i);


            //Wrap longitudes past 180 into the western range
            if(finalLonMilli > 180000){
                // e.g. 181500 becomes -178500, which is later shown as 178.5 W.
                finalLonMilli -= 360000;
            }



            float finalLat = (float)finalLatMilli/1000;
            float finalLon = (float)finalLonMilli/1000;

            //Whole degree resolutions print round numbers
            if(latPrecisionIndex > 2){
                lat = String.valueOf((int)finalLat);
            }
            else{
                lat = String.valueOf(finalLat);
            }

            // Latitudes beyond the poles get an empty label, and the suffix step below leaves an
            // empty label without N or S.
            if(finalLat > 90 || finalLat < -90){
                lat = "";
            }

            if(lonPrecisionIndex > 2){
                lon = String.valueOf((int)finalLon);
            }
            else{
                lon = String.valueOf(finalLon);
            }

            //Append hemisphere suffix
            if(lat.startsWith("-")){
                // Negative values drop the minus sign and take S or W instead; e.g. -33.5 becomes
                // "33.5 S".
                lat = lat.substring(1) + " S";
            }
            else if(lat != ""){
                lat = lat+" N";
            }

            if(lon.startsWith("-")){
                lon = lon.substring(1) + " W";
            }
            else{
                lon = lon+ " E";
            }


            /** Draw vertical lines **/
            if((i)+1 == gridLines+1){
                // Only the pass where i equals gridLines moves the label baseline down 4 pixels,
                // and the shift carries into the final pass.
                baseYOffset += 4;
            }

            // The i-1 term adds one pixel per line, and each line runs gridLines pixels past the
            // bottom.
            canvas.drawLine(i-1+((i) * columnWidth), 0, i-1+(i*columnWidth), h + gridLines, gridPaint);

            //Draw the text rotated 90 deg
            canvas.save();
            // After a 90 degree clockwise rotation the x axis points down and the y axis points
            // left, so a negative y puts the text at the vertical line's horizontal position and x
            // sets its distance from the top.
            canvas.rotate(90);
            canvas.drawText(lon, 6 * density, - ((i) * columnWidth) - ((i-1)) + baseYOffset  + (4*density), labelPaint);
            canvas.restore();

            /** Draw horizontal lines **/
            canvas.drawLine(0, i-1+((i) * columnHeight), w + gridLines, i-1+((i) * columnHeight), gridPaint);
            // The label is drawn near the top of the cell above this pass's horizontal line, so
            // the first one sits just under the top edge.
            canvas.drawText(lat, 4 * density, ((i-1) * columnHeight) + baseYOffset + 6 * density, labelPaint);
        }


        /** Draw outline **/
        gridPaint.setStrokeWidth(1f);
        canvas.drawRect(0,0, w, h, gridPaint);

        /** Draw lines connecting checkpoints **/

        gridPaint.setColor(Color.WHITE);
        // Connecting lines are thick, white and about 57% opaque (146 of 255).
        gridPaint.setStrokeWidth(5 * density);
        gridPaint.setAlpha(146);

        int nRows = getChildCount();

        if(nRows > 0){
            // Children are joined in child order, so the order in which they were added defines
            // each route; arrow-tagged children take part here like any other.
            View lastChild = getChildAt(0);
            int childCenterX = lastChild.getLeft() + (lastChild.getRight() - lastChild.getLeft()) / 2;
            int childCenterY = lastChild.getTop() + (lastChild.getBottom() - lastChild.getTop()) / 2;

            int currentGroup = ((MapLayoutParams) lastChild.getLayoutParams()).group;

            // Saved so that every clip cut-out added below is undone by restoreToCount at the end.
            int save = canvas.save();
            Path pathCut = new Path();
            pathCut.reset();
            pathCut.addCircle(childCenterX, childCenterY, 8 * density, Path.Direction.CW);
            pathCut.close();


            // Cuts a circle of radius 8dp around each child centre out of the drawable area; the
            // cuts accumulate, so no later line or label paints inside any circle already cut.
            canvas.clipPath(pathCut, Region.Op.DIFFERENCE);


            /* Draw lines between reports */
            for (int i = 1; i < nRows; i++) {
                View child = getChildAt(i);
                int childRight = child.getLeft() + (child.getRight() - child.getLeft()) / 2;
                int childBottom = child.getTop() + (child.getBottom() - child.getTop()) / 2;


                // A child in the same group as the previous one gets a segment from it, while a
                // new group starts a fresh route with no segment linking the two groups.
                if (((MapLayoutParams) child.getLayoutParams()).group == currentGroup) {
                    pathCut.reset();
                    pathCut.addCircle(childRight, childBottom, 8 * density, Path.Direction.CW);
                    pathCut.close();

                    canvas.clipPath(pathCut, Region.Op.DIFFERENCE);

                    canvas.drawLine(childCenterX, childCenterY, (int) childRight, (int) childBottom, gridPaint);
                }
                else{
                    pathCut.reset();
                    pathCut.addCircle(childRight, childBottom, 8 * density, Path.Direction.CW);
                    pathCut.close();

                    canvas.clipPath(pathCut, Region.Op.DIFFERENCE);

                    currentGroup = ((MapLayoutParams) child.getLayoutParams()).group;
                }

                // The current child becomes the start of the next segment whether or not a line
                // was drawn.
                childCenterX = childRight;
                childCenterY = childBottom;
            }



            /* Draw height of middle checkpoints */

            for (int i = 1; i < nRows; i++) {
                // The loop starts at index 1, so the first child never gets a height label.
                View child = getChildAt(i);
                childCenterX = child.getLeft() + (child.getRight() - child.getLeft()) / 2;
                int childY = child.getTop() + (child.getBottom() - child.getTop()) / 2;


                // A label is drawn only when the child's group equals currentGroup; on a mismatch
                // currentGroup takes the child's group instead and no label is drawn.
                if (((MapLayoutParams) child.getLayoutParams()).group == currentGroup) {

                    String heightLabel;

                    if (((MapLayoutParams) child.getLayoutParams()).heightOffset != MapLayoutParams.NO_VALUE) {
                        // e.g. heightOffset 3 gives "+3h", drawn 12dp right of the child centre
                        // and vertically centred on it.
                        heightLabel = "+" + ((MapLayoutParams) child.getLayoutParams()).heightOffset + "h";

                        heightLabelPaint.getTextBounds(heightLabel, 0, heightLabel.length(), rect);

                        canvas.drawText(heightLabel, childCenterX + (12 * density), childY + ((rect.bottom - rect.top) / 2), heightLabelPaint);
                    }
                }
                else{
                    currentGroup = ((MapLayoutParams) child.getLayoutParams()).group;

                }

            }

            // Returns the canvas to its state before the circular clips were added.
            canvas.restoreToCount(save);
        }
    }

    /**
     * When the view size changes the children should be relaid out.
     * @param changed indicates that this ViewGroup or one of its children has changed their size
     * @param l Left position relative to parent
     * @param t Top position relative to parent
     * @param r Right position relative to parent
     * @param b Bottom position relative to parent
     */
    @SuppressLint("NewApi")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int nRows = getChildCount();

        /** Track total longitude and latitude for calculating centroid **/
        float totalLon = 0;
        float totalLat = 0;
        int totalValues = 0;

        View child;

        /*
		 * Find all locations for each GPS record then find centroid position
		 */
        for (int i = 0; i < nRows; i++) {
            child = getChildAt(i);
            // Children tagged "arrow" only mark the next child and do not count towards the
            // centroid.
            if(child.getTag() == null || !child.getTag().toString().equals("arrow")){

                Log.d(TAG, "coords: " + ((MapLayoutParams) child.getLayoutParams()).lat + ", " + ((MapLayoutParams) child.getLayoutParams()).lon + " | group "+((MapLayoutParams) child.getLayoutParams()).group);
                totalValues++;
                totalLat += ((MapLayoutParams) child.getLayoutParams()).lat;
                totalLon += ((MapLayoutParams) child.getLayoutParams()).lon;
            }
        }

        /*
         * Calculate centroid
         */
        this.centroidLat = totalLat / totalValues;
        // With no untagged children totalValues is 0, and float division makes both centroid
        // values NaN.
        this.centroidLon = totalLon / totalValues;


        // Reset before the scans below, which keep the largest absolute distance from the centroid
        // on each axis; e.g. latitudes 10, 12 and 17 give centroid 13 and furthestLat 4.
        this.furthestLat = 0;
        this.furthestLon = 0;


        for (int i = 0; i < nRows; i++) {

            child = getChildAt(i);

            Logger.info(TAG, " mCentroidx " + this.centroidLon + " " + this.centroidLat + " lat "+((MapLayoutParams) child.getLayoutParams()).lat);
            Logger.info(TAG, " Calc "+ (Math.abs(((MapLayoutParams) child.getLayoutParams()).lat - this.centroidLat)));

            if((child.getTag() == null || !child.getTag().toString().equals("arrow")) && (Math.abs(((MapLayoutParams) child.getLayoutParams()).lat - this.centroidLat) > this.furthestLat)){
                this.furthestLat = Math.abs(((MapLayoutParams) child.getLayoutParams()).lat - this.centroidLat);
            }
        }

        for (int i = 0; i < nRows; i++) {
            child = getChildAt(i);
            if(child.getTag() == null || !child.getTag().toString().equals("arrow")) {
                if (Math.abs(((MapLayoutParams) child.getLayoutParams()).lon - this.centroidLon) > this.furthestLon) {
                    this.furthestLon = Math.abs(((MapLayoutParams) child.getLayoutParams()).lon - this.centroidLon);
                }
            }
        }


        // Shink the view so there is padding on the edges to give room for the arrow, label, etc

        DisplayMetrics metrics = new DisplayMetrics();

        getDisplay().getMetrics(metrics);

        // e.g. 74dp at density 2 gives 148 pixels.
        int mPadding = (int) (padding * metrics.density);



        // Put a padding around border
        int parentLeft = mPadding;
        int parentRight = getWidth() - mPadding - mPadding;
        int parentTop = mPadding;
        int parentBottom = getHeight() - mPadding - mPadding;







        int maxChildWidth = 0;
        int maxChildHeight = 0;
        for(int i = 0; i < nRows; i++){
            View _child = getChildAt(i);

            if(_child.getMeasuredWidth() > maxChildWidth){
                maxChildWidth = _child.getMeasuredWidth();
            }

            if(_child.getMeasuredHeight() > maxChildHeight){
                maxChildHeight = _child.getMeasuredHeight();
            }
        }

        // adjust so that children are not cut off
        parentRight -= maxChildWidth;
        parentBottom -= maxChildHeight;

        int mParentWidth = getWidth()/2;
        int mParentHeight = getHeight()/2;

        List<PointF> lonlats = new ArrayList<>();

        for (int i = 0; i < nRows; i++) {

            child = getChildAt(i);
            if(child.getTag() == null || !child.getTag().toString().equals("arrow")) {
                // PointF x holds latitude and y holds longitude here.
                lonlats.add(new PointF(((MapLayoutParams)child.getLayoutParams()).lat, ((MapLayoutParams)child.getLayoutParams()).lon));
            }
        }

        Logger.info("LT", lonlats.toString());

        this.furthestDegrees = 0;

        for(PointF lonlat1 : lonlats){
            for(PointF lonlat2 : lonlats){
                float currentLat = Math.abs(lonlat2.x - lonlat1.x);
                float currentLon = Math.abs(lonlat2.y - lonlat1.y);

                // Longitude differences wrap across the 180 meridian; e.g. 170 and -170 differ by
                // 340, which counts as 20.
                if(currentLon > 180){
                    currentLon = 360 - currentLon;
                }

                if(currentLat > furthestDegrees){
                    furthestDegrees = currentLat;
                }

                if(currentLon > furthestDegrees){
                    furthestDegrees = currentLon;
                }


                Logger.info("LT", "Delta " + currentLat + " "+currentLon);
            }
        }

        Logger.info("LT", "Furthest Degrees " + furthestDegrees);


        // A wider spread gives more grid lines; e.g. a 15 degree spread gives 5 grid lines, so 6
        // cells per axis.
        gridLines = 3;

        if(furthestDegrees > 50){
            gridLines = 9;
        }
        else if(furthestDegrees > 20){
            gridLines = 7;
        }
        else if(furthestDegrees > 10){
            gridLines = 5;
        }


        Logger.info("LT", "Variables "+this.centroidLon + " "+this.centroidLat + " "+this.furthestLat + " "+this.furthestLon);

        // The raw half-distances are kept so the growth loop below can enlarge them in small steps
        // and snap them again each time.
        float furthest = this.furthestLat;
        float furtherestLon = this.furthestLon;

        // Replaces each half-distance with a full snapped span; e.g. 0.3 with 3 grid lines becomes
        // 4, as traced in calcFurthestOnGrid.
        this.furthestLat = calcFurthestOnGrid(this.furthestLat, true);
        this.furthestLon = calcFurthestOnGrid(this.furthestLon, false);

        Logger.info("LT", "FurthestLat/Lon "+this.furthestLat + " "+this.furthestLon);

        // e.g. an 800px height over a 4 degree span gives 200 pixels per degree.
        latScale = (float) (getHeight()/this.furthestLat);
        lonScale = (float) (getWidth()/this.furthestLon);




        /* Grow the covered range until every child fits inside the padded area */
        for (int i = 0; i < nRows; i++) {
            child = getChildAt(i);
            // Gone children are neither fitted nor laid out.
            if (child.getVisibility() != View.GONE) {

                if(child.getTag() == null || !child.getTag().toString().equals("arrow")) {

                    MapLayoutParams lp = (MapLayoutParams) child.getLayoutParams();

                    // The view centre plus the child's offset from the centroid in pixels, minus
                    // half the child so its centre sits on the coordinate; this check uses the
                    // unflipped vertical direction.
                    int left = mParentWidth + (int) ((lp.lon - this.centroidLon) * lonScale)
                            - (int) (child.getMeasuredWidth() / 2);

                    int top = (int) mParentHeight + (int) ((lp.lat - this.centroidLat) * latScale)
                            - (int) (child.getMeasuredHeight() / 2);

                    // The padded area runs from mPadding to the view size minus mPadding on each
                    // side.
                    Rect containerRegion = new Rect(parentLeft, parentTop, (getWidth()-mPadding), (getHeight()-mPadding));// has padding already taken care of
                    Rect newChildRegion = new Rect(left, top, (int)left + child.getMeasuredWidth(), (int)top + child.getMeasuredHeight());

                    // Both half-extents grow by 0.05 degrees per pass until this child's rectangle
                    // lies within the padded area or the span reaches its cap. The scale changes only when the snapped span
                    // moves up to a larger step.
                    while (containerRegion.width() >= child.getMeasuredWidth()
                            && containerRegion.height() >= child.getMeasuredHeight()
                            && !containerRegion.contains(newChildRegion)) {

                        furthest+= 0.05f;
                        furtherestLon += 0.05f;

                        this.furthestLat = calcFurthestOnGrid(furthest, true);
                        this.furthestLon = calcFurthestOnGrid(furtherestLon, false);

                        latScale = (float) (getHeight() / this.furthestLat);
                        lonScale = (float) (getWidth() / this.furthestLon);

                        left = mParentWidth + (int) ((lp.lon - this.centroidLon) * lonScale)
                                - (int) (child.getMeasuredWidth() / 2);

                        top = (int) mParentHeight + (int) ((lp.lat - this.centroidLat) * latScale)
                                - (int) (child.getMeasuredHeight() / 2);

                        containerRegion = new Rect(parentLeft, parentTop, (getWidth() - mPadding), (getHeight() - mPadding));// has padding already taken care of
                        newChildRegion = new Rect(left, top, (int) left + child.getMeasuredWidth(), (int) top + child.getMeasuredHeight());

                        Logger.info("LT", "ChildLeft/Top " + left + "," + top);

                        // Both spans are capped at 100 degrees per cell by calcFurthestOnGrid, so
                        // a child that never fits still reaches this exit once both caps are hit.
                        if (this.furthestLat >= resolutions[resolutions.length - 1] * (gridLines + 1)
                                && this.furthestLon >= resolutions[resolutions.length - 1] * (gridLines + 1)) {
                            break;
                        }
                    }
                }


            }
        }

        Logger.info("LT", "FurthestLat/Lon "+this.furthestLat + ","+this.furthestLon);

        float precision = 1;

        if(latPrecisionIndex < (precisions.length - 1)){
            precision = precisions[latPrecisionIndex];
        }

        float latRounded = (float) (Math.floor((centroidLat - (furthestLat / 2)) * precision) / precision);



        precision = 1;

        if(lonPrecisionIndex < (precisions.length - 1)){
            precision = precisions[lonPrecisionIndex];
        }

        float lonRounded = (float) (Math.floor((centroidLon - (furthestLon / 2)) * precision) / precision);

        float oY = furthestLat/(gridLines+1);




        // With these shifts, longitude lonRounded lands at x 0 and latitude latRounded + oY lands
        // at the bottom edge after the flip below, matching the grid labels in onDraw.
        float minLat = this.centroidLat - (this.furthestLat/2);
        float minLatMinusOne = latRounded + oY;
        float diffY =  minLat - minLatMinusOne;
        float diffPixelY = diffY*latScale;

        // e.g. an exact left edge of 10.4, a rounded edge of 10 and 100 pixels per degree give a
        // 40px shift to the right.
        float diffX = (((this.centroidLon - (this.furthestLon/2)) - lonRounded) * lonScale);



        for (int i = 0; i < nRows; i++) {
            child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {

                // An arrow that is not the last child takes its position from the following child;
                // an arrow in last place falls through to the else branch and uses its own params.
                if(child.getTag() != null && child.getTag().toString().equals("arrow") && i+1 != nRows) {

                    MapLayoutParams lp = (MapLayoutParams) getChildAt(i+1).getLayoutParams();

                    int left = (int) mParentWidth + (int) ((lp.lon - this.centroidLon) * lonScale);
                    int top = (int) mParentHeight + (((int) ((lp.lat - this.centroidLat) * latScale)));

                    left = (int) (left - (getChildAt(i+1).getMeasuredWidth() / 2) + diffX);

                    top = (int) (top + diffPixelY);

                    // Flips so that larger latitudes sit higher on screen, using the following
                    // child's height to centre it on the point.
                    top = getHeight() - top - (getChildAt(i+1).getMeasuredHeight() / 2);


                    // The arrow is centred horizontally on the following child, and its bottom
                    // edge sits at that child's vertical centre.
                    child.layout(left + getChildAt(i+1).getMeasuredWidth() / 2 - ( child.getMeasuredWidth() / 2),
                            top + (getChildAt(i+1).getMeasuredHeight() / 2) - child.getMeasuredHeight(),
                            left + getChildAt(i+1).getMeasuredWidth() / 2 + ( child.getMeasuredWidth() / 2) ,
                            top + (getChildAt(i+1).getMeasuredHeight() / 2) );
                }
                else {
                    MapLayoutParams lp = (MapLayoutParams) child.getLayoutParams();

                    int left = mParentWidth + (int) ((lp.lon - this.centroidLon) * lonScale)
                            - (child.getMeasuredWidth() / 2);

                    left = (int) (left + diffX);

                    int top = (int) mParentHeight + (int) ((lp.lat - this.centroidLat) * latScale);

                    top = (int) (top + diffPixelY);

                    // Flips vertically because screen y grows downward while latitude grows
                    // northward.
                    top = getHeight() - top - (child.getMeasuredHeight() / 2);

                    child.layout(left , top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());


                }
            }


        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Params built from XML attributes do not read lat or lon, so both stay 0.
        return new MapLayoutParams(getContext(), attrs);
    }

    // override this method so we can perform a check of the passed LayoutParams
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Params of any other type are replaced through generateLayoutParams(LayoutParams), which
        // keeps only width and height.
        return p instanceof MapLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MapLayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // This is not a scrolling container, so children show their pressed state at once.
        return false;
    }

    /**
     * Turns a half-distance into the full span covered by gridLines+1 equal cells whose size comes
     * from resolutions, and records the chosen index in the latitude or longitude precision field;
     * gridLines must already be set.
     */
    private float calcFurthestOnGrid(float furthest, boolean latOrLon){

        float m = 0.001f;

        // Finds the smallest step, in 0.001 increments, whose cells cover twice the half-distance;
        // e.g. 0.3 with 3 grid lines needs 4 cells over 0.6, so m reaches about 0.15, while a
        // half-distance of 0 leaves m at 0.001.
        while(m * (this.gridLines+1) < (furthest*2)){
            m+=0.001f;
        }

        Logger.debug("LT", "calcFurthestBasedOnGrid m:"+ m + " furthest:"+furthest);

        int i = resolutions.length-1;

        // Scans from the largest resolution down, and the first resolution smaller than m selects
        // the next larger one, rounding the step up; e.g. m 0.15 first exceeds 0.1 at index 2, so
        // the step becomes 1 and the index 3. When m is no larger than 0.001 the loop ends with
        // index 0 and m unchanged.
        while(i >= 0){

            if(m > resolutions[i]){
                // When m exceeds 100 the index is stepped back so that i+1 stays in range, capping
                // the step at 100.
                if(i == resolutions.length-1){
                    i--;
                }
                m = resolutions[i+1]; //pick resolution above precision in data
                if(latOrLon){
                    latPrecisionIndex = i+1;
                }
                else{
                    lonPrecisionIndex = i+1;
                }
                Logger.debug("LT","Resolutions "+ m);
                break;
            }

            if(latOrLon){
                latPrecisionIndex = i;
            }
            else{
                lonPrecisionIndex = i;
            }

            i--;
        }


        // e.g. a 1 degree step with 3 grid lines covers 4 degrees.
        m = m * (gridLines+1);


        return m;

    }
}
