package br.com.lanletia.fliper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * Cacheia uma LAYER da UI num bitmap reutilizável: redesenha (re-rasteriza texto/limites)
 * SÓ quando o conteúdo muda (chave); nos demais frames só blita. Um bitmap por layer.
 */
class LayerCache(private val w: Int, private val h: Int) {
  private var bmp: Bitmap? = null
  private var key: String? = null
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

  fun draw(c: Canvas, k: String, x: Float, y: Float, render: (Canvas) -> Unit) {
    // The bitmap is allocated once, on first draw, at a fixed w×h.
    val b = bmp ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp = it }
    // Only k decides whether to re-render. A changed x or y alone reuses the old raster.
    if (k != key) {
      b.eraseColor(Color.TRANSPARENT)
      val canvas = Canvas(b)
      // Shifts the origin so the point (x, y) lands at the bitmap's corner.
      canvas.translate(-x, -y)   // a layer desenha em coordenadas de tela globais
      render(canvas)
      key = k
    }
    c.drawBitmap(b, x, y, paint)
  }
}
