#!/usr/bin/env bash
# Stand-in start command, not part of the program: starts the AWS stand-in (stubs/AwsStandIn.java)
# and then ./S3TransferManager against it, passing its arguments on (e.g. --no-gui). The stand-in
# stops when the program ends.
#   STANDIN_DATA  S3 data folder, one folder per bucket (default: ./standin-data)
#   STANDIN_KEYS  EC2 key-pair names, comma separated (default: standin-key)
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
data=${STANDIN_DATA:-$top/standin-data}
mkdir -p "$data" || exit 1
log="$data.log"
java "$here/AwsStandIn.java" 0 "$data" "${STANDIN_KEYS-standin-key}" >"$log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
port=
while [ -z "$port" ]; do
	kill -0 $pid 2>/dev/null || { cat "$log"; exit 1; }
	sleep 0.2
	port=$(sed -n 's/^AwsStandIn listening on 127.0.0.1:\([0-9]*\).*/\1/p' "$log")
done
echo "AWS stand-in on 127.0.0.1:$port, S3 data in $data, log in $log"
export AWS_CREDENTIAL_PROFILES_FILE="$here/credentials"
JAVA_OPTS="-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port -Dcom.amazonaws.sdk.disableCertChecking=true ${JAVA_OPTS:-}" "$top/S3TransferManager" "$@"
