/*
 * Shows a trip's waypoints on an osmdroid OpenStreetMap view embedded in Compose. The composable
 * sets the osmdroid configuration once, keeps one MapView across recompositions and ties its
 * resume and pause to the composition's lifetime. Each update clears every overlay and rebuilds it
 * in order. It draws a route line, then numbered markers whose icons come from numberedCircle, and
 * then fits the camera around all the points.
 */
package com.melbefen.mobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.melbefen.mobile.data.WaypointDto
import com.melbefen.mobile.ui.theme.Brand

import java.io.File

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/** Mappa interattiva (OpenStreetMap) dei punti di una trasferta. */
@Composable
fun TripMapView(
    waypoints: List<WaypointDto>,
    routePoints: List<Pair<Double, Double>>?,   // percorso; null o < 2 punti → linea tratteggiata tra i waypoint
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // With no keys, remember runs this block only on first composition, and the returned true is
    // just the remembered value. Because it comes before the MapView is built, tile requests and
    // the tile cache use these settings.
    remember {
        Configuration.getInstance().also {
            it.userAgentValue = "MelbeFenApp/1.0 (Android)"
            it.osmdroidBasePath = ctx.cacheDir
            it.osmdroidTileCache = File(ctx.cacheDir, "osm-tiles")
        }
        true
    }

    val mapView = remember { MapView(ctx) }
    // The Unit key makes onResume run once on entering composition and onPause run when the
    // composable leaves.
    DisposableEffect(Unit) { mapView.onResume(); onDispose { mapView.onPause() } }
    AndroidView(
        factory = {
            mapView.apply {
                // The factory runs once, so these settings persist, while update redraws the
                // overlays on every recomposition.
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                minZoomLevel = 4.0
            }
        },
        modifier = modifier.fillMaxWidth().height(230.dp).clip(RoundedCornerShape(16.dp)),
        update = { map ->
            map.overlays.clear()
            val geo = waypoints.sortedBy { it.sequence }
                .mapNotNull { w -> val lat = w.lat; val lng = w.lng; if (lat != null && lng != null) Triple(w, lat, lng) else null }

            // Polyline
            val line = Polyline(map)
            if (routePoints != null && routePoints.size >= 2) {
                // Each pair is read as latitude first, then longitude.
                line.setPoints(routePoints.map { GeoPoint(it.first, it.second) })
                line.outlinePaint.color = Brand.navy.toArgb()
                line.outlinePaint.strokeWidth = 8f
            } else if (geo.size >= 2) {
                // This is the fallback when routePoints is null or has fewer than two points. It
                // joins the waypoints that have both coordinates, in sequence order, with a dash
                // pattern of 20 px drawn and 14 px skipped.
                line.setPoints(geo.map { GeoPoint(it.second, it.third) })
                line.outlinePaint.color = Brand.subtle.toArgb()
                line.outlinePaint.strokeWidth = 6f
                line.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(20f, 14f), 0f)
            }
            if (line.actualPoints.isNotEmpty()) map.overlays.add(line)

            // Marker numerati colorati per tipo
            geo.forEachIndexed { i, (w, lat, lng) ->
                val m = Marker(map)
                // The number comes from the position in geo, not from sequence. For example, if
                // three waypoints exist and the second has no coordinates, the markers read 1 and
                // 2.
                m.position = GeoPoint(lat, lng)
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                m.icon = BitmapDrawable(map.context.resources, numberedCircle(i + 1, waypointColor(w.waypointType).toArgb()))
                // The title falls back from label, to the type's entry in WAYPOINT_TYPE_LABEL, to
                // "Tappa".
                m.title = "${i + 1}. ${w.label ?: WAYPOINT_TYPE_LABEL[w.waypointType] ?: "Tappa"}"
                w.address?.let { m.snippet = it }
                map.overlays.add(m)
            }

            // Inquadra tutto
            val all = geo.map { GeoPoint(it.second, it.third) }.toMutableList()
            routePoints?.forEach { all.add(GeoPoint(it.first, it.second)) }
            if (all.isNotEmpty()) {
                // The box spans both the waypoints and the route points. With no points at all,
                // the map instead sets zoom 5.5 at a fixed center.
                val bbox = BoundingBox.fromGeoPointsSafe(all)
                // post defers the camera change to the view's message queue, after this update
                // returns.
                map.post {
                    // A single point gets zoom 13 centered on it. Otherwise the box is enlarged by
                    // 1.35, and runCatching discards any exception from the fit.
                    if (all.size == 1) { map.controller.setZoom(13.0); map.controller.setCenter(all[0]) }
                    else runCatching { map.zoomToBoundingBox(bbox.increaseByScale(1.35f), false) }
                }
            } else { map.controller.setZoom(5.5); map.controller.setCenter(GeoPoint(42.5, 12.5)) }
            map.invalidate()
        },
    )
}

/** Cerchio bianco con riempimento colorato e numero centrato, usato come icona dei marker. */
private fun numberedCircle(number: Int, color: Int): Bitmap {
    // This makes an 84 px bitmap with a white circle of radius 42 and a colored circle of radius
    // 36, which leaves a 6 px white ring.
    val size = 84
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = color
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 6f, paint)
    paint.color = Color.WHITE
    // Numbers from 10 upward use a smaller 38 px text so that they fit inside the circle.
    paint.textSize = if (number >= 10) 38f else 46f
    paint.textAlign = Paint.Align.CENTER
    paint.isFakeBoldText = true
    // Ascent is negative and descent positive, so this vertically centers the glyphs. For example,
    // with ascent -44 and descent 12, y = 42 + 16 = 58.
    val y = size / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(number.toString(), size / 2f, y, paint)
    return bmp
}
