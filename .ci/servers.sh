#!/bin/bash
# Local servers for the remote-storage tests (SMB, FTP / FTPS, SFTP, WebDAV), on loopback, run as root.
# Idempotent: installs what is missing, (re)writes the fixtures and configs, restarts each server.
# What it starts: the README's paragraph on the remote-storage tests; ports, user and paths are set below.
set -euo pipefail
BASE=/srv/selvivia-test          # fixtures, configs, certificates, pid files, logs
FILES=$BASE/files                # the fixture tree every server serves
USER_NAME=selvi
USER_PASS=storage-pass-9
SFTP_PORT=2222
DAV_PORT=8443
PASV_MIN=40000
PASV_MAX=40100

need=()
for p in samba:smbd samba:nmbd vsftpd:vsftpd openssh-server:sshd apache2:apache2 openssl:openssl iproute2:ip; do
  command -v "${p#*:}" >/dev/null 2>&1 || [ -x "/usr/sbin/${p#*:}" ] || need+=("${p%%:*}")
done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
# Debian starts installed services through its own scripts where it can; these configs replace them.

mkdir -p "$BASE"/{tls,run,log,dav} /var/run/vsftpd/empty /run/sshd
id "$USER_NAME" >/dev/null 2>&1 || useradd -M -d "$FILES" -s /bin/bash "$USER_NAME"
echo "$USER_NAME:$USER_PASS" | chpasswd

# Fixture tree
rm -rf "$FILES"
mkdir -p "$FILES/docs/inner"
printf 'alpha\n' > "$FILES/alpha.txt"
printf 'hidden\n' > "$FILES/.hidden.txt"
printf 'readme\n' > "$FILES/docs/readme.txt"
printf 'deep\n' > "$FILES/docs/inner/deep.txt"
printf 'r&d\n' > "$FILES/docs/inner/r&d.txt"
python3 -c 'import sys; sys.stdout.buffer.write(bytes(i % 256 for i in range(8192)))' > "$FILES/data.bin"
# A media file, so the explorer's cast mode has something it may cast
cp "$(dirname "$0")/../src/test/resources/media/still.png" "$FILES/still.png"
chown -R "$USER_NAME:$USER_NAME" "$FILES"
chmod -R a+rX "$FILES"

# A self-signed certificate for 127.0.0.1 / localhost, and a PKCS12 trust store holding it (password changeit)
if [ ! -f "$BASE/tls/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
    -keyout "$BASE/tls/key.pem" -out "$BASE/tls/cert.pem" 2>/dev/null
  rm -f "$BASE/tls/truststore.p12"
fi
if [ ! -f "$BASE/tls/truststore.p12" ]; then
  keytool -importcert -noprompt -alias selvivia-test -file "$BASE/tls/cert.pem" \
    -keystore "$BASE/tls/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
chmod 644 "$BASE/tls/"*

stop() { # pid file
  if [ -f "$1" ]; then kill "$(cat "$1")" 2>/dev/null || true; rm -f "$1"; sleep 0.3; fi
}

# The SMB scan's network: LanScanTask scans the site-local IPv4 subnets of the non-loopback interfaces
# that are up. A veth pair looped to itself carries 10.203.0.0/30 (.1 on selvscan0, .2 on selvscan1):
# both addresses are this machine's, so smbd and nmbd answer there and nothing leaves the machine.
ip link show selvscan0 >/dev/null 2>&1 || ip link add selvscan0 type veth peer name selvscan1
ip link set selvscan0 up
ip link set selvscan1 up
ip addr replace 10.203.0.1/30 dev selvscan0
ip addr replace 10.203.0.2/30 dev selvscan1

# SMB: smbd on 445 (share "files"), nmbd for the NetBIOS node-status query on UDP 137
cat > "$BASE/smb.conf" <<EOF
[global]
  netbios name = SELVIVIATEST
  workgroup = WORKGROUP
  server role = standalone server
  smb ports = 445
  server min protocol = SMB2
  map to guest = never
  load printers = no
  disable spoolss = yes
  printcap name = /dev/null
  pid directory = $BASE/run
  lock directory = $BASE/run/smb-lock
  state directory = $BASE/run/smb-state
  cache directory = $BASE/run/smb-cache
  private dir = $BASE/run/smb-private
  log file = $BASE/log/samba.%m
[files]
  path = $FILES
  read only = yes
  valid users = $USER_NAME
EOF
mkdir -p "$BASE/run/smb-lock" "$BASE/run/smb-state" "$BASE/run/smb-cache" "$BASE/run/smb-private"
for f in "$BASE"/run/smbd*.pid "$BASE"/run/nmbd*.pid; do stop "$f"; done
(echo "$USER_PASS"; echo "$USER_PASS") | smbpasswd -c "$BASE/smb.conf" -a -s "$USER_NAME" >/dev/null
smbd -s "$BASE/smb.conf" -D
nmbd -s "$BASE/smb.conf" -D

# FTP: port 21 plain FTP with explicit TLS (AUTH TLS) allowed, port 990 implicit TLS
for mode in 21 990; do
  cat > "$BASE/vsftpd-$mode.conf" <<EOF
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=$mode
background=NO
anonymous_enable=NO
local_enable=YES
write_enable=NO
local_root=$FILES
pasv_enable=YES
pasv_min_port=$PASV_MIN
pasv_max_port=$PASV_MAX
secure_chroot_dir=/var/run/vsftpd/empty
pam_service_name=vsftpd
seccomp_sandbox=NO
xferlog_enable=NO
vsftpd_log_file=$BASE/log/vsftpd-$mode.log
ssl_enable=YES
implicit_ssl=$([ $mode = 990 ] && echo YES || echo NO)
rsa_cert_file=$BASE/tls/cert.pem
rsa_private_key_file=$BASE/tls/key.pem
allow_anon_ssl=NO
force_local_logins_ssl=NO
force_local_data_ssl=NO
require_ssl_reuse=NO
ssl_ciphers=HIGH
force_dot_files=YES
EOF
  stop "$BASE/run/vsftpd-$mode.pid"
  setsid vsftpd "$BASE/vsftpd-$mode.conf" </dev/null >/dev/null 2>&1 &
  echo $! > "$BASE/run/vsftpd-$mode.pid"
done

# SFTP: sshd on $SFTP_PORT, password auth, one ed25519 host key; its pin (SHA256:...) is written beside it for the tests
[ -f "$BASE/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$BASE/ssh_host_ed25519_key"
ssh-keygen -lf "$BASE/ssh_host_ed25519_key.pub" -E sha256 | cut -d' ' -f2 > "$BASE/ssh_host_ed25519_key.sha256"
cat > "$BASE/sshd_config" <<EOF
Port $SFTP_PORT
ListenAddress 127.0.0.1
HostKey $BASE/ssh_host_ed25519_key
PidFile $BASE/run/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
PermitRootLogin no
AllowUsers $USER_NAME
Subsystem sftp internal-sftp
EOF
stop "$BASE/run/sshd.pid"
/usr/sbin/sshd -f "$BASE/sshd_config" -E "$BASE/log/sshd.log"

# WebDAV: apache2 with mod_dav, HTTPS on $DAV_PORT, Basic auth, /dav/ = the fixture tree
M=/usr/lib/apache2/modules
htpasswd -cb "$BASE/dav.htpasswd" "$USER_NAME" "$USER_PASS" 2>/dev/null
chown www-data "$BASE/dav"
cat > "$BASE/httpd.conf" <<EOF
ServerRoot $BASE
ServerName localhost
Listen 127.0.0.1:$DAV_PORT
PidFile $BASE/run/httpd.pid
ErrorLog $BASE/log/httpd-error.log
Mutex file:$BASE/run
User www-data
Group www-data
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule authn_core_module $M/mod_authn_core.so
LoadModule authn_file_module $M/mod_authn_file.so
LoadModule auth_basic_module $M/mod_auth_basic.so
LoadModule authz_user_module $M/mod_authz_user.so
LoadModule alias_module $M/mod_alias.so
LoadModule mime_module $M/mod_mime.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule socache_shmcb_module $M/mod_socache_shmcb.so
LoadModule ssl_module $M/mod_ssl.so
TypesConfig /etc/mime.types
SSLEngine on
SSLCertificateFile $BASE/tls/cert.pem
SSLCertificateKeyFile $BASE/tls/key.pem
DavLockDB $BASE/dav/lockdb
Alias /dav $FILES
<Directory $FILES>
  DAV On
  AuthType Basic
  AuthName "selvivia-test"
  AuthUserFile $BASE/dav.htpasswd
  Require valid-user
</Directory>
EOF
stop "$BASE/run/httpd.pid"
apache2 -f "$BASE/httpd.conf" -k start

sleep 0.5
for port in 445 21 990 $SFTP_PORT $DAV_PORT; do
  timeout 5 bash -c "until (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done" \
    || { echo "servers.sh: nothing listens on 127.0.0.1:$port" >&2; exit 1; }
done
echo "servers.sh: SMB 445, FTP 21 (explicit TLS), FTPS 990 (implicit), SFTP $SFTP_PORT, WebDAV https $DAV_PORT/dav/ up"
