/*
 * Describes one named colour theme and derives from its hex colours whether it is light, plus its
 * text colour, font family and corner radius. ALL holds every theme, and get looks one up by id.
 * luminance and contrast compute the sRGB relative luminance and the contrast ratio, which
 * readableAccent uses to choose a legible accent colour.
 */
package com.gardario.app;

final class ThemePalette {
    final String id, name, note;
    final int background, surface, accent, second, muted, line, text, corner;
    final boolean light;
    final String font;
    ThemePalette(String id,String name,String background,String surface,String accent,String second,String muted,String line,String note){
        // The theme counts as light when surface luminance exceeds 0.45; for example, barbiecore's
        // near-white surface is light and gardario's #19172d is dark.
        this.id=id;this.name=name;this.note=note;this.background=color(background);this.surface=color(surface);this.accent=color(accent);this.second=color(second);this.muted=color(muted);this.line=color(line);light=luminance(this.surface)>.45;
        text=light?(id.equals("barbiecore")?0xff63123e:0xff19232b):0xfff5f5ff;
        // These are Android's generic font family names.
        font=(id.equals("matrix")||id.equals("win98")||id.equals("webcore"))?"monospace":id.equals("dreamcore")?"serif":id.equals("synthwave")?"sans-serif-condensed":"sans-serif";
        // Corner radius is 0 for win98 and webcore, 5 for red and 16 for every other theme.
        corner=(id.equals("win98")||id.equals("webcore"))?0:id.equals("red")?5:16;
    }
    /**
     * Drops the leading '#' and forces full opacity, so "#0c0c18" becomes 0xff0c0c18.
     */
    static int color(String hex){return (int)(0xff000000L|Long.parseLong(hex.substring(1),16));}
    // Relative luminance of an sRGB color.
    static double luminance(int value){double total=0;int[] shifts={16,8,0};double[] weights={.2126,.7152,.0722};for(int i=0;i<3;i++){double channel=((value>>shifts[i])&255)/255.0;channel=channel<=.04045?channel/12.92:Math.pow((channel+.055)/1.055,2.4);total+=channel*weights[i];}return total;}
    /**
     * The ratio runs from 1 to 21, and the 0.05 terms keep black from dividing by zero.
     */
    static double contrast(int first,int second){double a=luminance(first),b=luminance(second);return (Math.max(a,b)+.05)/(Math.min(a,b)+.05);}
    /**
     * For example, liminal's #e1d27f accent on its #f5f0db surface gives a ratio of about 1.3, so
     * its dark text colour is used instead.
     */
    int readableAccent(){return contrast(accent,surface)>=3?accent:text;}
    /**
     * An unknown or null id falls back to the first theme.
     */
    static ThemePalette get(String wanted){for(ThemePalette palette:ALL)if(palette.id.equals(wanted))return palette;return ALL[0];}
    /**
     * Order matters: index 0 is the fallback for get and the initial theme of ThemeBackdrop.
     */
    static final ThemePalette[] ALL = new ThemePalette[]{
        new ThemePalette("gardario","Gardario · Default","#0c0c18","#19172d","#18e8ff","#ff70c0","#c1bddb","#45405f","Cyan, violet & pink · Our signature look"),
        new ThemePalette("barbiecore","Pink Glam","#ffe0f0","#fff3fa","#c50069","#ff9bcf","#7e2455","#df82b6","Hot pink & glossy glam"),
        new ThemePalette("matrix","Digital Rain","#020704","#07160d","#64ff87","#26bd56","#a1dcb1","#246c39","Digital rain & green terminals"),
        new ThemePalette("vaporwave","Vaporwave","#271343","#41275a","#ff8cdd","#75e9ef","#e8c7ed","#9576b5","Pastel neon & retro grids"),
        new ThemePalette("liminal","Liminal","#e5dfc8","#f5f0db","#e1d27f","#b6c1a2","#514d3d","#a29a7a","Quiet fluorescent spaces"),
        new ThemePalette("dreamcore","Dreamcore / Weirdcore","#172937","#314352","#d2ff95","#e6b9ff","#d2e5e7","#879fa3","Hazy dreams & strange contrasts"),
        new ThemePalette("synthwave","Synthwave / Neon Highway","#100821","#25133d","#ff72dd","#5adeff","#e4bee9","#a844b7","Hot neon & midnight grids"),
        new ThemePalette("y2k","Y2K Futurism","#151c36","#303a57","#b2fbff","#bfa9ff","#d4e1f3","#9caac3","Chrome & icy holographics"),
        new ThemePalette("webcore","Webcore / Old Web","#000033","#101050","#ffff55","#55ffff","#e1e1ff","#8888ff","Pixel borders & hyperlink blue"),
        new ThemePalette("aero","Aero Glass","#c6edff","#edfaff","#0d659b","#83e267","#214f65","#7bb3cd","Glossy aqua & fresh green"),
        new ThemePalette("win98","Retro Desktop \u201998","#008080","#c0c0c0","#000080","#008080","#222222","#808080","Teal desktop & classic gray"),
        new ThemePalette("electric","Electric blue","#070e1b","#111e33","#43d9ff","#6887ff","#a9bfd9","#334d70","Bright cyan & deep midnight"),
        new ThemePalette("lime","Neon lime","#09110b","#152819","#bcff39","#32f3b1","#b2cfb5","#3a6340","Neon green & scanlines"),
        new ThemePalette("red","Crimson","#15090d","#30151d","#ff6577","#ff3434","#dab2bb","#70404c","Crimson & angular controls"),
        new ThemePalette("violet","Ultraviolet","#100a20","#24183b","#c6a0ff","#8855ff","#c2b3dc","#594478","Purple & rounded panels"),
        new ThemePalette("sunset","Sunset","#1b0e0b","#34201b","#ffb75e","#ff6487","#dfc0ac","#745342","Warm surfaces & soft controls"),
        new ThemePalette("forest","Original","#111311","#242c1e","#c6f36b","#8dbf42","#bec7b5","#54613f","The original olive & lime")
    };
}
