"""Android part of the Maven build (pom.xml runs it in generate-sources).

Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/
is made readable for Debian's aapt 1 (macros, ids, API levels above 29); aapt then links the app's
res/ and assets over them into target/app.ap_ and writes the libraries' R classes to target/gen.
The app's own R stays src/main/java/.../R.java (res/values/public.xml keeps its ids). It also
writes Robolectric's test_config.properties and compiles the native stand-in of stubs/native.
"""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath('target')
APK = '/usr/share/android-framework-res/framework-res.apk'
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*', re.S)
FIXES = [
    (r'<id\s+name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>'),
    (r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"'),
    (r'<attr\s+name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>'),
    (r'<dimen\s+name="([^"]+)"\s*>\s*([-\d.]+%p?)\s*</dimen>',
     r'<item name="\1" type="dimen" format="fraction">\2</item>'),
]


def prep(src, dst):
    """Copies one AAR's res/ to dst in the form aapt 1 takes."""
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        macros.update((n, v.strip()) for n, v in MACRO.findall(open(f, encoding='utf8').read()))
    expand = lambda s: re.sub(r'@macro/([\w.]+)', lambda m: expand(macros[m[1]]), s)
    for d in os.listdir(src):
        v = re.search(r'-v(\d+)$', d)
        if v and int(v[1]) > 29:
            continue
        os.makedirs(os.path.join(dst, d))
        for f in os.listdir(os.path.join(src, d)):
            s, t = os.path.join(src, d, f), os.path.join(dst, d, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, t)
                continue
            x = expand(MACRO.sub('', open(s, encoding='utf8').read()))
            for a, b in FIXES:
                x = re.sub(a, b, x)
            if not d.startswith('values'):
                x = x.replace('"@id/', '"@+id/')
            open(t, 'w', encoding='utf8').write(x)


def main():
    for d in ('aar-res', 'res', 'gen', 'native'):
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)
    classes = os.path.join(T, 'classes')
    res, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, 'aar', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/.*\.jar$', n)]:
                with zipfile.ZipFile(z.open(jar)) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith('META-INF')])
            if not any(n.startswith('res/') and not n.endswith('/') for n in z.namelist()):
                continue
            z.extractall(os.path.join(T, 'aar-res', name), [n for n in z.namelist() if n.startswith('res/')])
            packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode())[1])
        prep(os.path.join(T, 'aar-res', name, 'res'), os.path.join(T, 'res', name))
        res += ['-S', os.path.join(T, 'res', name)]
    os.makedirs(os.path.join(T, 'gen'))
    subprocess.run(['aapt', 'package', '-f', '-m', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res']
                   + res + ['-A', 'src/main/assets', '-I', APK, '--auto-add-overlay', '-F',
                            os.path.join(T, 'app.ap_'), '-J', os.path.join(T, 'gen'),
                            '--extra-packages', ':'.join(packages)], check=True)
    os.remove(os.path.join(T, 'gen', 'io', 'github', 'obnoria', 'vdextra', 'R.java'))
    conf = os.path.join(classes, 'com', 'android', 'tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=io.github.obnoria.vdextra\n'
                % (os.path.join(T, 'app.ap_'), os.path.abspath('src/main/AndroidManifest.xml'),
                   os.path.abspath('src/main/assets')))
    home = os.environ.get('JAVA_HOME') or os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    os.makedirs(os.path.join(T, 'native'))
    subprocess.run(['gcc', '-shared', '-fPIC', '-I', home + '/include', '-I', home + '/include/linux',
                    '-o', os.path.join(T, 'native', 'libvdextra.so'), 'stubs/native/vdextra.c'], check=True)


main()
