# Unpacks the AARs that Maven copied into target/aars: their classes go to target/classes, their
# resources to Debian's aapt, which makes R and target/resources.ap_ together with the app's own.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res= pkgs=
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    find "$d"/res -name '*.xml' -path '*values*' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
  fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -m -J generated-sources/r -F resources.ap_
