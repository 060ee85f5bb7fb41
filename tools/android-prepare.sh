#!/usr/bin/env bash
# Turns target/aars/*.aar (copied by maven-dependency-plugin) into:
#  - their classes in target/classes (so kotlinc, javac and surefire see them)
#  - target/android/resources.ap_ : app res + library res linked by aapt against framework-res
#  - target/generated-sources/r    : R.java for every library package (same ids as the .ap_)
#  - target/classes/com/android/tools/test_config.properties : tells Robolectric where they are
set -euo pipefail
BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/.." && pwd)}
TARGET=${TARGET:-$BASEDIR/target}
APP_PKG=com.velsalin.android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

X=$TARGET/aar-x; OUT=$TARGET/android; GEN=$TARGET/generated-sources/r
rm -rf "$X" "$OUT" "$GEN"; mkdir -p "$X" "$OUT" "$GEN" "$TARGET/classes"
resargs=(); pkgs=()
for aar in "$TARGET"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$TARGET/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt1 wants <item type="id" name=".."/>, not aapt2's <id name=".."/>
    # framework-res.apk is API 29: drop refs to the one newer framework attr (android:lStar, API 31) used by core's ColorStateListItem
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# pin the committed ids: public.xml generated from src/main/java/.../R.java (field names mapped back to resource names)
mkdir -p "$OUT/public/values"
python3 - "$BASEDIR/src/main/java/com/velsalin/android/R.java" "$BASEDIR/src/main/res" > "$OUT/public/values/public.xml" <<'PY'
import re,sys,os,glob
rjava,res=sys.argv[1],sys.argv[2]
names={}
for f in glob.glob(res+'/*/*'):
    base=os.path.basename(f).split('.')[0]; names[base.replace('.','_')]=base
    if os.path.basename(os.path.dirname(f)).startswith('values'):
        for n in re.findall(r'name="([^"]+)"',open(f).read()): names[n.replace('.','_')]=n
    for n in re.findall(r'@\+id/([\w.]+)',open(f,errors='ignore').read()): names[n]=n
print('<resources>'); cls=None
for line in open(rjava):
    m=re.search(r'class (\w+)\s*\{',line)
    if m: cls=m.group(1)
    for f,v in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);',line):
        if cls=='id': print('  <item type="id" name="%s" />'%f)
        if cls!='styleable': print('  <public type="%s" name="%s" id="%s" />'%(cls,names.get(f,f),v))
print('</resources>')
PY
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)

# framework-res is API 29: aapt gets the manifest without the API-31 dataExtractionRules attribute
sed '/android:dataExtractionRules=/d' "$BASEDIR/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$OUT/public" -S "$BASEDIR/src/main/res" "${resargs[@]}" \
  -F "$OUT/resources.ap_" -J "$GEN" --extra-packages "$extra" --output-text-symbols "$OUT"

# the app's own R.java is committed (src/main/java); check it against what aapt assigned, then drop the generated one
python3 - "$GEN/com/velsalin/android/R.java" "$BASEDIR/src/main/java/com/velsalin/android/R.java" <<'PY'
import re,sys
def ids(p):
    s=open(p).read(); out={}; cls=None
    for line in s.splitlines():
        m=re.search(r'class (\w+)\s*\{',line)
        if m: cls=m.group(1)
        m=re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);',line)
        if m and cls: out[cls+'.'+m.group(1)]=int(m.group(2),16)
    return out
gen,com=ids(sys.argv[1]),ids(sys.argv[2])
bad=[(k,hex(v),hex(gen.get(k,0))) for k,v in com.items() if gen.get(k)!=v]
if bad: sys.exit("committed R.java disagrees with aapt: "+str(bad[:10]))
print("R.java check: %d committed ids match aapt" % len(com))
PY
rm -f "$GEN/com/velsalin/android/R.java"

# any symbol a library's R.txt names but the linked table lacks (only styleable ColorStateListItem_android_lStar, dropped above)
# gets a placeholder field, so library bytecode never hits NoSuchFieldError
python3 - "$X" "$GEN" <<'PY'
import re,sys,glob,os
X,GEN=sys.argv[1:]
for rtxt in glob.glob(X+'/*/R.txt'):
    d=os.path.dirname(rtxt)
    if os.path.getsize(rtxt)==0: continue
    pkg=re.search(r'package="([^"]+)"',open(d+'/AndroidManifest.xml').read()).group(1)
    rj=GEN+'/'+pkg.replace('.','/')+'/R.java'
    src=open(rj).read(); add={}; have=set(); cls=None
    for l in src.splitlines():
        m=re.search(r'static final class (\w+)',l)
        if m: cls=m.group(1)
        m=re.search(r'static final int(?:\[\])? (\w+)\s*=',l)
        if m: have.add((cls,m.group(1)))
    for line in open(rtxt):
        t,c,name=line.split()[:3]
        if (c,name) not in have:
            add.setdefault(c,[]).append('public static %s %s = %s;' % ('int[]' if t=='int[]' else 'int', name, 'new int[0]' if t=='int[]' else '0'))
    for cls,fields in add.items():
        print('R fill:',pkg,cls,[f.split()[3] for f in fields])
        src=re.sub(r'(public static final class %s \{)' % cls, lambda m: m.group(1)+'\n        '+'\n        '.join(fields), src, count=1)
    open(rj,'w').write(src)
PY

mkdir -p "$TARGET/classes/com/android/tools"
cat > "$TARGET/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prepare: $(ls "$TARGET"/aars | wc -l) AARs, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) R packages"
