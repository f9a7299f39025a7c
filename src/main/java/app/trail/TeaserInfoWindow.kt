/*
 * Supplies a custom Google Maps info window that reuses one inflated layout for every marker.
 * getInfoWindow first records the marker in MainActivity's shared highlightMarker or trailMarker
 * field, chosen by the tag type, and then bindContents fills the icon, count, title, snippet and
 * label views. The text comes from a GeoJsonFeature tag, a Location2 tag, or otherwise the
 * marker's own title and snippet. Because getInfoWindow returns a non-null view, the map does not
 * use getInfoContents.
 */
package app.trail

import android.text.SpannableString
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.maps.android.data.geojson.GeoJsonFeature
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import java.util.Locale
import solutions.trilobite.geologymapslibrary.MainActivity

class TeaserInfoWindow(activity: MainActivity) : GoogleMap.InfoWindowAdapter {

    /**
     * Inflated once with no parent, so the same view object is shown for every marker, and
     * bindContents rewrites its texts on each call.
     */
    private val infoView: View = activity.layoutInflater.inflate(R.layout.teaser_info, null)
    private val teaserSnippet: String = activity.getString(R.string.teaser_trail_snippet)

    override fun getInfoWindow(marker: Marker): View? {
        val tag = marker.tag

        if (tag is GeoJsonFeature) {
            MainActivity.highlightMarker = marker
        }
        else if (tag is Location2) {
            MainActivity.trailMarker = marker
        }

        bindContents(marker, infoView)
        return infoView
    }

    override fun getInfoContents(marker: Marker): View? {
       return null
    }

    private fun bindContents (marker: Marker, view: View) {

        val tag = marker.tag
        var title: String? = null
        var snippet: String? = null

        val iconView = view.findViewById<ImageView>(R.id.icon)
        val countView = view.findViewById<TextView>(R.id.countText)
        val markerMode = MainActivity.markerMode

        // The trail icon and a count, such as "(3)" for markerMode 3, appear only for non-GeoJSON
        // markers while markerMode is positive.
        if ((markerMode > 0) && (tag !is GeoJsonFeature)) {
            iconView.visibility = View.VISIBLE
            iconView.setImageResource(R.drawable.trailIcon)

            countView.visibility = View.VISIBLE
            countView.text = String.format(Locale.ENGLISH, "(%d)", markerMode)
        }
        else {
            iconView.setImageDrawable(null)
            countView.text = ""
        }

        if (tag is GeoJsonFeature) {
            FeaturePlotter.showFeatureDetails (tag, infoView.context)

            title = MainActivity.pageTitle!!
        }
        else if (tag is Location2) {
            title = MapUtils.truncateName (tag.title, MainActivity.maxLabelLength)
        }
        else {
            // A marker with no recognised tag must carry both a title and a snippet, because the
            // !! here and on the snippet throws when either is null.
            title = marker.title!!
        }

        val titleView = view.findViewById<TextView>(R.id.titleText)
        if (title != null) {
            titleView.text = title
        }
        else {
            titleView.text = ""
        }

        if (tag is GeoJsonFeature) {
            snippet = infoView.context.getString(R.string.teaser_trail_snippet)
        }
        else if (tag is Location2) {
            snippet = MapUtils.truncateName (tag.descr, MainActivity.maxDescLength)
        }
        else {
            snippet = marker.snippet!!
        }

        val snippetView = view.findViewById<TextView>(R.id.snippetText)
        if (snippet != null) {
            snippetView.text = SpannableString(snippet)
        }
        else {
            snippetView.text = ""
        }

        val labelView = view.findViewById<TextView>(R.id.snippetLabel)
        // The label is hidden but keeps its space when there is no real snippet, and that includes
        // the fixed teaser text that GeoJSON features get.
        if ((snippet == null) || (snippet == "") || (snippet == teaserSnippet)) {
            labelView.visibility = View.INVISIBLE
        }
        else {
            labelView.visibility = View.VISIBLE
        }
    }

}
