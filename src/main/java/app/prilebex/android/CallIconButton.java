/*
 * Builds round call buttons whose icons are stroked paths on a 24-unit grid. The kind string picks
 * the shape: mic, speaker, or a handset for anything else, turned for answer. Selection adds a
 * state stroke. Construction and each selection change rebuild the ripple background and the icon.
 */
package app.prilebex.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

final class CallIconButton extends ImageButton {
  /**
   * ACCENT colours the answer icon and any selected non-end icon; the ripple uses the same RGB at
   * low alpha.
   */
  private final String kind; static final int INK=0xFF171B0D,ACCENT=0xFFE5FA22;
  CallIconButton(Context c,String k,String label){super(c);kind=k;setContentDescription(label);setTooltipText(label);setScaleType(ImageView.ScaleType.CENTER);setElevation(0);refresh();}
  void label(String label){setContentDescription(label);setTooltipText(label);}
  /**
   * Skips rebuilding when selection is unchanged; kind is null only while the superclass
   * constructor runs, so refresh is skipped then.
   */
  @Override public void setSelected(boolean s){if(isSelected()==s)return;super.setSelected(s);if(kind!=null)refresh();}
  /**
   * Disabled buttons fade to 40% opacity rather than using a disabled colour state.
   */
  @Override public void setEnabled(boolean enabled){super.setEnabled(enabled);setAlpha(enabled?1f:.4f);}
  /**
   * end always gets its own colour, answer or any selected button gets ACCENT, and other kinds a
   * third colour; a selected mic, for example, turns ACCENT and gains its slash.
   */
  private void refresh(){boolean end=kind.equals("end"); boolean p=isSelected()||kind.equals("answer"); int fg=end?0xFFFF6B78:(p?ACCENT:0xFFF4F6D9);
    GradientDrawable m=new GradientDrawable();m.setShape(GradientDrawable.OVAL);m.setColor(Color.WHITE);
    // The white oval serves only as the ripple mask, keeping the ripple circular; with no content
    // layer the button has no visible background otherwise.
    setBackground(new RippleDrawable(ColorStateList.valueOf(0x22E5FA22),null,m)); setImageDrawable(new Icon(kind,fg,isSelected()));}
  private class Icon extends Drawable{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final String type;final boolean active;
    Icon(String t,int c,boolean a){type=t;active=a;paint.setColor(c);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.7f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}
    /**
     * 32 dp square; at density 2.625 that is 84 pixels, drawn centred because of the CENTER scale
     * type.
     */
    @Override public int getIntrinsicWidth(){return Math.round(32*getResources().getDisplayMetrics().density);}
    @Override public int getIntrinsicHeight(){return getIntrinsicWidth();}
    /**
     * Maps grid units onto the bounds: an 84-pixel box scales by 3.5, so point (12,12) lands at
     * its centre; restore undoes the transforms.
     */
    @Override public void draw(Canvas canvas){canvas.save();Rect bounds=getBounds();canvas.translate(bounds.left,bounds.top);canvas.scale(bounds.width()/24f,bounds.height()/24f);Path p=new Path();
      // An active mic gets a diagonal slash and an active speaker a second, wider arc; other kinds
      // draw the handset, rotated -135 degrees about the centre for answer.
      if(type.equals("mic")){canvas.drawRoundRect(9,3,15,14,3,3,paint);p.moveTo(6,10);p.lineTo(6,12);p.cubicTo(6,20,18,20,18,12);p.lineTo(18,10);canvas.drawPath(p,paint);canvas.drawLine(12,18,12,22,paint);canvas.drawLine(9,22,15,22,paint);if(active)canvas.drawLine(3,3,21,21,paint);} 
      else if(type.equals("speaker")){p.moveTo(3,9);p.lineTo(7,9);p.lineTo(12,5);p.lineTo(12,19);p.lineTo(7,15);p.lineTo(3,15);p.close();canvas.drawPath(p,paint);canvas.drawArc(12,8,18,16,-65,130,false,paint);if(active)canvas.drawArc(11,4,23,20,-60,120,false,paint);} 
      else {if(type.equals("answer"))canvas.rotate(-135,12,12);p.moveTo(3,16);p.lineTo(3,12);p.quadTo(12,4,21,12);p.lineTo(21,16);p.lineTo(16,15);p.lineTo(16,11);p.moveTo(8,11);p.lineTo(8,15);p.lineTo(3,16);canvas.drawPath(p,paint);}
      canvas.restore();}
    /**
     * Alpha and colour filter act only on the stroke paint; TRANSLUCENT fits since most of the
     * bounds stay empty.
     */
    @Override public void setAlpha(int a){paint.setAlpha(a);} @Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);} @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
}
